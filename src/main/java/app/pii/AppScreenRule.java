package app.pii;

import java.util.List;

import kotlin.text.Regex;

/** How an app's screen is told: its name pattern, its keywords, and whether keywords alone suffice. */
public final class AppScreenRule {
    public final String name;
    public final Regex pattern;
    public final List keywords;
    public final boolean keywordsSuffice;

    public AppScreenRule(String name, Regex pattern, List keywords, boolean keywordsSuffice) {
        this.name = name;
        this.pattern = pattern;
        this.keywords = keywords;
        this.keywordsSuffice = keywordsSuffice;
    }
}
