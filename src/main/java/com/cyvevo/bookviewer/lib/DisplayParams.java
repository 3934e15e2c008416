/*
 * Holds the viewing parameters of the open document and moves them to and from the JniWrapper
 * property store. loadFromDocProps reads through the wrapper from ReaderContext, and
 * saveIntoDocProps writes through a given wrapper and then saves the "prf" and "doc" settings.
 * Both methods pick keys the same way. Paginated documents use per-document keys when either the
 * per-pdf or the per-doc flag is set, and global keys otherwise. Other documents use only the
 * per-doc flag and also carry a font size. Both methods return false when no document is open.
 */
package com.cyvevo.bookviewer.lib;

import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.scr.ReaderViewState;

import java.util.Locale;

/**
 * Simple wrapper to hold document viewing parameters: role, renderMode, renderScale and others... 
 *
 */
public class DisplayParams {
    /**
     * Last read position; it is loaded from the document property and saved only when non-empty.
     */
    public String init_location;
    public DisplayRole displayRole = DisplayRole.UNKNOWN;
    public DisplayMode displayMode = DisplayMode.DEFAULT;
    public DisplayScale displayScale = DisplayScale.DEFAULT;
	/**
	 * Meaningful only for non-paginated documents; loading a paginated one resets it to 12.
	 */
	public float font_size = 12;
    /**
     * Page scale for paginated documents; it is saved only when it differs from 1 and the scale is
     * not DEFAULT.
     */
    public float scalePage = 1;
	public int column_width;
	public int screen_height;
	public int screen_width;
	public boolean keep_others;
    public ScrView background;
    public ScrViewInitializer<ReaderViewState> first_transit_initializer;
    
    public boolean loadFromDocProps() {
        boolean result = false;

        JniWrapper jdev = ReaderContext.getJniWrapper();
        final String DOC_LAST_READ_POSITION = "doc.last_read_position";
        final String DOC_RENDER_MODE = "doc.render.mode";
        final String DOC_RENDER_MODE_SCALE = "doc.render.mode-scale";
        final String DOC_RENDER_PAGE_SCALE = "doc.render.page-scale";
        final String PRF_FONT_SIZE = "prf.font_size";
        final String PRF_RENDER_MODE = "prf.gui.render_mode";
        final String PRF_RENDER_MODE_SCALE = "prf.gui.render_scale";
        
        // The role and location are set before the document check, so they change even when the
        // method returns false.
        this.displayRole = DisplayRole.PRIMARY;
        this.init_location = jdev.getPropertyValue(DOC_LAST_READ_POSITION);
        Document doc = jdev.getDocument();
        if (doc != null) {
        	final String PRF_RENDER_MODE_PER_DOC = "prf.gui.render_mode_per_doc";
            boolean per_doc_mode = jdev.getPropertyBool(PRF_RENDER_MODE_PER_DOC, false);
	        if (doc.getSupportedPaginations().contains(DisplayPagination.PAGINATED)) {
	        	final String PRF_RENDER_MODE_PER_PDF = "prf.gui.render_mode_per_pdf";
	            boolean per_pdf_mode = jdev.getPropertyBool(PRF_RENDER_MODE_PER_PDF, false);
	            // Either flag makes the per-document mode and scale keys apply.
	            if (per_pdf_mode || per_doc_mode) {
	                this.displayMode = DisplayMode.valueOfString(jdev.getPropertyValue(DOC_RENDER_MODE));
	                this.displayScale = DisplayScale.valueOfString(jdev.getPropertyValue(DOC_RENDER_MODE_SCALE));
	            }
	            else {
	            	this.displayMode = DisplayMode.valueOfString(jdev.getPropertyValue(PRF_RENDER_MODE));
	                // do not open scale for screen mode if it is not default
	                this.displayScale = DisplayScale.valueOfString(jdev.getPropertyValue(PRF_RENDER_MODE_SCALE));
	                // Screen mode accepts only the DEFAULT or FIT_PAGE scale; for example, SCREEN
	                // with ORIGINAL becomes PAGE with ORIGINAL.
	                if (this.displayMode == DisplayMode.SCREEN && this.displayScale != DisplayScale.DEFAULT && this.displayScale != DisplayScale.FIT_PAGE)
	                    this.displayMode = DisplayMode.PAGE;
	                // Scroll mode keeps only DEFAULT or ORIGINAL; for example, SCROLL with
	                // FIT_PAGE becomes SCROLL with DEFAULT.
	                if (this.displayMode == DisplayMode.SCROLL && this.displayScale != DisplayScale.DEFAULT && this.displayScale != DisplayScale.ORIGINAL)
	                	this.displayScale = DisplayScale.DEFAULT;
	            }
	            this.scalePage = jdev.getPropertyFloat(DOC_RENDER_PAGE_SCALE, 1F);
	            this.font_size = 12;
	        }
	        else {
                // For non-paginated documents the scale and page scale are fixed and only the mode
                // comes from the store.
                this.displayMode = per_doc_mode ? DisplayMode.valueOfString(jdev.getPropertyValue(DOC_RENDER_MODE)) : DisplayMode.valueOfString(jdev.getPropertyValue(PRF_RENDER_MODE));
                this.displayScale = DisplayScale.DEFAULT;
                this.scalePage = 1F;
	            this.font_size = jdev.getPropertyFloat(PRF_FONT_SIZE, 12);
	        }
	        result = true;
        }
        return result;
    }
    
    /**
     * Returns false when the wrapper is null or has no document, and nothing is written in that
     * case.
     */
    public boolean saveIntoDocProps(JniWrapper jdev) {
        boolean result = false;
        final String DOC_LAST_READ_POSITION = "doc.last_read_position";
        final String DOC_RENDER_MODE = "doc.render.mode";
        final String DOC_RENDER_MODE_SCALE = "doc.render.mode-scale";
        final String DOC_RENDER_PAGE_SCALE = "doc.render.page-scale";
        final String PRF_FONT_SIZE = "prf.font_size";
        final String PRF_RENDER_MODE = "prf.gui.render_mode";
        final String PRF_RENDER_MODE_SCALE = "prf.gui.render_scale";
        
        if (jdev != null) {
            Document doc = jdev.getDocument();
            if (doc != null) {
                // An empty or null location leaves the stored position untouched.
                if (this.init_location != null && this.init_location.length() != 0)
                    jdev.setPropertyValue(DOC_LAST_READ_POSITION, this.init_location, false);
                
                final String PRF_RENDER_MODE_PER_DOC = "prf.gui.render_mode_per_doc";
    	        boolean per_doc_mode = jdev.getPropertyBool(PRF_RENDER_MODE_PER_DOC, false);
                if (doc.getSupportedPaginations().contains(DisplayPagination.PAGINATED)) {
                	final String PRF_RENDER_MODE_PER_PDF = "prf.gui.render_mode_per_pdf";
    	            boolean per_pdf_mode = jdev.getPropertyBool(PRF_RENDER_MODE_PER_PDF, false);
    	            if (per_pdf_mode || per_doc_mode) {
    	                jdev.setPropertyValue(DOC_RENDER_MODE, this.displayMode.native_name(), false);
    	                jdev.setPropertyValue(DOC_RENDER_MODE_SCALE, this.displayScale.native_name(), false);
    	            }
    	            else {                
    	                jdev.setPropertyValue(PRF_RENDER_MODE, this.displayMode.native_name(), false);
    	                // Screen mode stores FIT_PAGE as the global scale, which passes the check
    	                // in loadFromDocProps, so SCREEN reads back as SCREEN.
    	                if (this.displayMode != DisplayMode.SCREEN)
    	                    jdev.setPropertyValue(PRF_RENDER_MODE_SCALE, this.displayScale.native_name(), false);
    	                else
                            jdev.setPropertyValue(PRF_RENDER_MODE_SCALE, DisplayScale.FIT_PAGE.native_name(), false);
    	            }
    	            // A scale of 1.5 with a non-default scale is written as "1.5". Otherwise a
    	            // stored value other than 1 is reset, so the next load falls back to 1.
    	            if (this.scalePage != 1 && this.displayScale != DisplayScale.DEFAULT)
    	                jdev.setPropertyValue(DOC_RENDER_PAGE_SCALE,  Float.toString(this.scalePage), false);
    	            else if (jdev.getPropertyFloat(DOC_RENDER_PAGE_SCALE, 1) != 1)
    	                jdev.resetPropertyValue(DOC_RENDER_PAGE_SCALE);
    	        }
                else { 
    	            if (per_doc_mode) {
                        jdev.setPropertyValue(DOC_RENDER_MODE, this.displayMode.native_name(), false);
                        jdev.setPropertyValue(DOC_RENDER_MODE_SCALE, this.displayScale.native_name(), false);
                    }
                    else {
                        jdev.setPropertyValue(PRF_RENDER_MODE, this.displayMode.native_name(), false);
                        // In global screen mode the scale key is not written at all for
                        // non-paginated documents.
                        if (this.displayMode != DisplayMode.SCREEN)
                            jdev.setPropertyValue(PRF_RENDER_MODE_SCALE, this.displayScale.native_name(), false);
                    }
                    // Locale.ENGLISH keeps a dot as the decimal separator; 12.5 is written as
                    // "12.500".
                    jdev.setPropertyValue(PRF_FONT_SIZE, String.format(Locale.ENGLISH, "%.3f", this.font_size), false);
                }
                // Both settings groups are saved, because keys from each may have changed.
                jdev.saveSettings("prf");
                jdev.saveSettings("doc");
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "[DisplayParams: role=" + this.displayRole + ", mode=" + this.displayMode + ", scale=" + this.displayScale + ", uri=" + this.init_location + "]";
    }
}
