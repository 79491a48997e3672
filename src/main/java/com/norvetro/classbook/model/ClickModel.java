/*
 * Serializable value holder for one clickable area on a book page: its id, type, page index,
 * rectangle, file path, active flag and speech type. It has plain accessors and no logic, so any
 * meaning of the numbers comes from the code that uses it.
 */
package com.norvetro.classbook.model;

import java.io.Serializable;

public class ClickModel implements Serializable {

    /**
     * Java serialization compares this id when reading; keeping it fixed lets earlier serialized
     * objects load after compatible class changes.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    private int clickable_type;

    private int page_index;

    /**
     * The rectangle is stored as doubles; this class sets no unit or range for them.
     */
    private double x;
    private double y;

    private double width;

    private double height;

    private String file_path;

    /**
     * An int here, not a boolean, so any int is accepted as the flag's value.
     */
    private int Active;

    private int tts_type; // loại âm thanh sẽ đọc

    /**
     * Leaves every number at 0 and file_path null.
     */
    public ClickModel() {
    }

    /**
     * Arguments follow field order; `active` goes to the capitalised Active field.
     */
    public ClickModel(int id, int clickable_type, int page_index, double x, double y, double width, double height, String file_path, int active, int tts_type) {
        this.id = id;
        this.clickable_type = clickable_type;
        this.page_index = page_index;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.file_path = file_path;
        Active = active;
        this.tts_type = tts_type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClickable_type() {
        return clickable_type;
    }

    public void setClickable_type(int clickable_type) {
        this.clickable_type = clickable_type;
    }

    public int getPage_index() {
        return page_index;
    }

    public void setPage_index(int page_index) {
        this.page_index = page_index;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public int getActive() {
        return Active;
    }

    public void setActive(int active) {
        Active = active;
    }

    public int getTts_type() {
        return tts_type;
    }

    public void setTts_type(int tts_type) {
        this.tts_type = tts_type;
    }
}
