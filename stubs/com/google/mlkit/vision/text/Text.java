// Stand-in for ML Kit's Text (com.google.mlkit:text-recognition): recognised text as blocks, lines,
// elements and symbols, with the members the app reads.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> blocks;

    public Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /** A piece of recognised text: its words, box, confidence and angle. */
    public static class Part {
        /**
         * No piece carries corner points or a recognised language, both of which ML Kit's text
         * pieces report.
         */
        private final String text;
        private final Rect box;
        private final float confidence;
        private final float angle;

        public Part(String text, Rect box, float confidence, float angle) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
            this.angle = angle;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public float getConfidence() {
            return confidence;
        }

        public float getAngle() {
            return angle;
        }
    }

    public static class TextBlock extends Part {
        private final List<Line> lines;

        public TextBlock(String text, Rect box, List<Line> lines) {
            // A block's confidence and angle are fixed at 0 here; ML Kit's TextBlock has no such
            // getters.
            super(text, box, 0f, 0f);
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line extends Part {
        private final List<Element> elements;

        public Line(String text, Rect box, float confidence, float angle, List<Element> elements) {
            super(text, box, confidence, angle);
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element extends Part {
        private final List<Symbol> symbols;

        public Element(String text, Rect box, float confidence, float angle, List<Symbol> symbols) {
            super(text, box, confidence, angle);
            this.symbols = symbols;
        }

        public List<Symbol> getSymbols() {
            return symbols;
        }
    }

    public static class Symbol extends Part {
        public Symbol(String text, Rect box, float confidence, float angle) {
            super(text, box, confidence, angle);
        }
    }
}
