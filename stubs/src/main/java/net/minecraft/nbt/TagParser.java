// Stand-in for Minecraft 1.20.1's TagParser: reads the SNBT text of a CompoundTag back into a tag.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public final class TagParser {
    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipSpace();
        if (parser.cursor != text.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipSpace();
        while (peek() != '}') {
            // Only double-quoted or unquoted keys and strings are read here; Minecraft's TagParser
            // also accepts single-quoted ones.
            String key = peek() == '"' ? readQuoted() : readUnquoted();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            expect(':');
            tag.put(key, readValue());
            if (!skipComma('}')) {
                break;
            }
        }
        expect('}');
        return tag;
    }

    private Object readValue() throws CommandSyntaxException {
        skipSpace();
        char next = peek();
        if (next == '{') {
            return readCompound();
        }
        if (next == '"') {
            return readQuoted();
        }
        // Lists may mix element types here, and typed arrays such as [I;1,2] fail with a syntax
        // error; Minecraft demands one element type per list and reads typed arrays.
        if (next == '[') {
            cursor++;
            List<Object> list = new ArrayList<>();
            skipSpace();
            while (peek() != ']') {
                list.add(readValue());
                if (!skipComma(']')) {
                    break;
                }
            }
            expect(']');
            return list;
        }
        String word = readUnquoted();
        if (word.isEmpty()) {
            throw error("Expected value");
        }
        return number(word);
    }

    private static Object number(String word) {
        char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
        String digits = word.substring(0, word.length() - 1);
        try {
            switch (suffix) {
                case 'b': return Byte.parseByte(digits);
                case 's': return Short.parseShort(digits);
                case 'l': return Long.parseLong(digits);
                case 'f': return Float.parseFloat(digits);
                case 'd': return Double.parseDouble(digits);
                // A word that parses as no number stays a string, so true and false stay strings
                // here, whereas Minecraft reads them as the bytes 1 and 0.
                default: return word.contains(".") ? (Object) Double.parseDouble(word) : (Object) Integer.parseInt(word);
            }
        } catch (NumberFormatException exception) {
            return word;
        }
    }

    private boolean skipComma(char close) throws CommandSyntaxException {
        skipSpace();
        if (peek() == ',') {
            cursor++;
            skipSpace();
            return true;
        }
        if (peek() != close) {
            throw error("Expected ',' or '" + close + "'");
        }
        return false;
    }

    private String readQuoted() throws CommandSyntaxException {
        expect('"');
        StringBuilder builder = new StringBuilder();
        while (cursor < text.length() && text.charAt(cursor) != '"') {
            char c = text.charAt(cursor++);
            if (c == '\\' && cursor < text.length()) {
                c = text.charAt(cursor++);
            }
            builder.append(c);
        }
        expect('"');
        return builder.toString();
    }

    private String readUnquoted() {
        int start = cursor;
        while (cursor < text.length() && String.valueOf(text.charAt(cursor)).matches("[A-Za-z0-9._+-]")) {
            cursor++;
        }
        return text.substring(start, cursor);
    }

    private void expect(char c) throws CommandSyntaxException {
        skipSpace();
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    private char peek() {
        return cursor < text.length() ? text.charAt(cursor) : '\0';
    }

    private void skipSpace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + cursor + ": " + text);
    }
}
