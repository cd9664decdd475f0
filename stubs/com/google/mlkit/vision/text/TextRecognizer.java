// Stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition): process() reads the
// image, turned upright as ML Kit does, with Tesseract (Debian's tesseract-ocr and its eng and hin
// data, through the `tesseract` command) on a background thread, and completes with a Text whose
// blocks, lines, elements and symbols are Tesseract's text areas, lines, words and characters
// (its hOCR output with character boxes), their boxes in the upright image and their confidences
// from 0 to 1. Tesseract measures no angles: they stay 0.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.UprightLuma;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TextRecognizer implements Closeable {
    private static final Executor READER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tesseract");
        thread.setDaemon(true);
        return thread;
    });
    private static final Pattern BOX = Pattern.compile("bbox(?:es)? (\\d+) (\\d+) (\\d+) (\\d+)");
    private static final Pattern CONFIDENCE = Pattern.compile("x_w?conf ([\\d.]+)");

    private final String language;
    private volatile boolean closed;

    TextRecognizer(String language) {
        this.language = language;
    }

    public Task<Text> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        }
        return Tasks.call(READER, () -> read(new UprightLuma(image)));
    }

    private Text read(UprightLuma image) throws Exception {
        BufferedImage grey = new BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY);
        grey.getRaster().setDataElements(0, 0, image.width, image.height, image.pixels);
        // Tesseract reads only the one language named here, so the Latin options read English
        // alone, where ML Kit's Latin recognizer reads any language in Latin script.
        Process tesseract = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", language, "-c", "hocr_char_boxes=1", "hocr")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = tesseract.getOutputStream()) {
            ImageIO.write(grey, "png", in);
        }
        byte[] hocr = tesseract.getInputStream().readAllBytes();
        if (tesseract.waitFor() != 0) {
            throw new IOException("tesseract failed");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        // the page names its DTD on the web: it is not fetched
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element page = factory.newDocumentBuilder().parse(new ByteArrayInputStream(hocr)).getDocumentElement();
        List<Text.TextBlock> blocks = new ArrayList<>();
        List<String> blockTexts = new ArrayList<>();
        for (Element area : parts(page, "ocr_carea")) {
            List<Text.Line> lines = new ArrayList<>();
            List<String> lineTexts = new ArrayList<>();
            for (Element line : parts(area, "ocr_line|ocr_caption|ocr_header|ocr_textfloat")) {
                List<Text.Element> words = new ArrayList<>();
                List<String> wordTexts = new ArrayList<>();
                float confidence = 0f;
                for (Element word : parts(line, "ocrx_word")) {
                    List<Text.Symbol> symbols = new ArrayList<>();
                    StringBuilder chars = new StringBuilder();
                    for (Element symbol : parts(word, "ocrx_cinfo")) {
                        symbols.add(new Text.Symbol(symbol.getTextContent(), box(symbol), confidence(symbol), 0f));
                        chars.append(symbol.getTextContent());
                    }
                    String text = chars.toString();
                    if (text.isBlank()) {
                        continue;
                    }
                    words.add(new Text.Element(text, box(word), confidence(word), 0f, symbols));
                    wordTexts.add(text);
                    confidence += confidence(word);
                }
                if (!words.isEmpty()) {
                    // a line's confidence is its words' mean
                    lines.add(new Text.Line(String.join(" ", wordTexts), box(line), confidence / words.size(), 0f, words));
                    lineTexts.add(String.join(" ", wordTexts));
                }
            }
            if (!lines.isEmpty()) {
                blocks.add(new Text.TextBlock(String.join("\n", lineTexts), box(area), lines));
                blockTexts.add(String.join("\n", lineTexts));
            }
        }
        return new Text(String.join("\n", blockTexts), blocks);
    }

    /** The elements under parent whose hOCR class matches. */
    private static List<Element> parts(Element parent, String hocrClass) {
        List<Element> out = new ArrayList<>();
        NodeList all = parent.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.getAttribute("class").matches(hocrClass)) {
                out.add(e);
            }
        }
        return out;
    }

    private static Rect box(Element e) {
        Matcher m = BOX.matcher(e.getAttribute("title"));
        return m.find() ? new Rect(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))) : null;
    }

    private static float confidence(Element e) {
        Matcher m = CONFIDENCE.matcher(e.getAttribute("title"));
        return m.find() ? Float.parseFloat(m.group(1)) / 100f : 0f;
    }

    @Override
    public void close() {
        closed = true;
    }
}
