/*
 * Holds one piece of extra content attached to a bookmark, identified by its type code, the
 * bookmark's index and an element id, with the loaded media kept alongside.
 */
package com.cyvevo.bookviewer.lib;

import com.cyvevo.books.BaseMedia;

/**
 * Represents additional content of a bookmark
 */
public final class BookmarkElement {
    public final static int BELT_NONE = 0;
    public final static int BELT_SCREEN_SHOT = 1;
    public final static int BELT_VOICE_MEMO = 2;
    public final static int BELT_NOTE = 3;

    public final static BookmarkElement[] emptyArray = new BookmarkElement[0];

    public final int type, bookmark_index;
    public final long element_id; 
    public BaseMedia media;
    public BookmarkElement( int _type, int _bookmark_index, long element_id ) {
        this.type = _type;
        this.bookmark_index = _bookmark_index;
        this.element_id = element_id;
    }
    /**
     * Identity is type, bookmark index and element id only; media is ignored, so two elements
     * holding different media still compare equal.
     */
    @Override
    public boolean equals( Object o ) {
        if( this == o )
            return true;
        if( !( o instanceof BookmarkElement ) )
            return false;
        BookmarkElement other = ( BookmarkElement ) o;
        if( bookmark_index != other.bookmark_index )
            return false;
        if( element_id != other.element_id )
            return false;
        if( type != other.type )
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the fields with multiplier 31 and folds the long id's two halves together; type 1,
        // index 2, id 5 gives (1*31+2)*31+5 = 1028.
        return ( ( type * 0x1f + bookmark_index ) * 0x1f ) + ( int ) ( element_id ^ ( element_id >>> 32 ) );
    }
}
