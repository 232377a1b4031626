/*
 * Text settings of a track: content, size, font, alignment, word spacing, line height, fill and
 * stroke colors, stroke width and direction.
 */
package com.pelreno.app.clipedit.data;

public class EditText {
    public String text;
    public float size;
    public String font;
    public int alignment;
    public int word_space;
    public float line_height;
    public String fill_color;
    public String stroke_color;
    public float stroke_width;
    public int text_direction;

    public EditText() {
    }
}
