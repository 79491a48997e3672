/*
 * Models a single note: position, text, date, display and type strings, all mapped to a "NOTE" XML
 * element. isNoteModel hit-tests a screen point against the note's icon, using getCoordinateInPage
 * to turn the stored position into screen pixels. The Active flag is runtime state only.
 */
package com.artifex.model;

import com.artifex.util.CommonDefineE;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "NOTE")
public class NoteModel implements CommonDefineE{ 
	/**
	 * An int with required=false: a note without PX reads back as 0, the same as PY.
	 */
	@Element(name = "PX", required = false)
	private int px;
	@Element(name = "PY", required = false)
	private int py;
	@Element(name = "CONTENT", required = false)
	private String content;
	@Element(name = "DATE", required = false)
	private String date;
	@Element(name = "DISPLAY_TYPE", required = false)
	private String displayType;
	@Element(name = "TYPE_NOTE", required = false)
	private String typeNote;
	@Element(name = "NOTE_ICON_RESIZE", required = false)
	private String note_icon_resize;
	
	/**
	 * No annotation, so Simple XML neither writes nor reads it; a loaded note starts as false.
	 */
	private boolean Active;
	
	
	public String getNote_icon_resize() {
		return note_icon_resize;
	}
	public void setNote_icon_resize(String note_icon_resize) {
		this.note_icon_resize = note_icon_resize;
	}
	public String getTypeNote() {
		return typeNote;
	}
	public void setTypeNote(String typeNote) {
		this.typeNote = typeNote;
	}
	/**
	 * Leaves displayType, typeNote and note_icon_resize null.
	 */
	public NoteModel(int px, int py, String content, String date) {
		super();
		this.content = content;
		this.px = px;
		this.py = py;
		this.date = date;
	}
	public NoteModel() {
		super();
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getDisplayType() {
		return displayType;
	}
	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}
	public int getPx() {
		return px;
	}
	public void setPx(int px) {
		this.px = px;
	}
	public int getPy() {
		return py;
	}
	public void setPy(int py) {
		this.py = py;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	/**
	 * True only when the point lies strictly inside a noteViewWidth by noteViewHeight box centred
	 * on the note. Example: px 500, scrollX 2000, scale 1 gives left 1000; a width of 40 gives miX
	 * 20, so screenX must be between 980 and 1020, with the edges themselves excluded.
	 */
	public boolean isNoteModel(int screenX , int screenY  , int scrollX ,int scrollY , int noteViewWidth ,int noteViewHeight , float scale){
		int left = getCoordinateInPage(px,scrollX, scale);
		int top = getCoordinateInPage(py,scrollY, scale);
		
		// Integer halving drops the odd pixel: a width of 41 gives 20.
		int miX = noteViewWidth /2;
		int miY = noteViewHeight /2;
		
		if(screenX < (left + miX)	&& screenX > (left -  miX)) {
			if(screenY < (top + miY)	&& screenY > (top -  miY)) 
				return true;
		}
		return false;
	}
	
	// Note coordinates are stored in thousandths of the page size
	private int getCoordinateInPage(double p , int wh , float scale) {
		// Computed in double, then truncated toward zero: p 333, wh 1000, scale 2 gives 166.5, so
		// 166.
		return (int) (p * wh /1000 /scale );
	}
	public boolean isActive() {
		return Active;
	}
	public void setActive(boolean active) {
		Active = active;
	} 

}
