package com.evtatra.control.model;

/**
 * A question of the FAQ and its answer (assets/problem/problems.xml).
 */
public class Problem {
    /**
     * Both fields stay null until set; nothing here checks that they are filled.
     */
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
