/*
 * Loads a named resource through ResourceLoader into one string decoded with the given charset; if
 * opening, reading or decoding throws, the trace is printed and text stays null.
 */
package com.app.map;

import com.game.resource.ResourceLoader;

import java.io.DataInputStream;

public final class TextResource {
    public String text;
    
    public TextResource(final String name, final String charsetName) {
        try {
            final DataInputStream openStream = ResourceLoader.open(name);
            final byte[] bytes = new byte[openStream.available()];
            openStream.read(bytes);
            this.text = new String(bytes, charsetName);
            ResourceLoader.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
