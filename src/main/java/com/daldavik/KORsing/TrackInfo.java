/*
 * Decides from the file's extension whether jaudiotagger can read it, reads it at construction if
 * so, and later extracts title, artist and album from its tag.
 */
package com.daldavik.KORsing;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.SupportedFileFormat;
import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

/**
 * What is known of a track's file: a file whose format carries tags is read when this is made.
 */
public class TrackInfo {
    public final File file;
    private final AudioFile audioFile;

    /**
     * @throws Exception if the file of a tag-carrying format cannot be read.
     */
    TrackInfo(File file) throws Exception {
        this.file = file;
        // Files of other formats are not opened at all and leave audioFile null.
        audioFile = carriesTags(file) ? AudioFileIO.read(file) : null;
    }

    private static boolean carriesTags(File file) {
        String extension = Utils.getExtension(file);
        for (SupportedFileFormat format : SupportedFileFormat.values()) {
            // The suffix comparison ignores case, so "SONG.MP3" and "song.mp3" are treated alike.
            if (format.getFilesuffix().equalsIgnoreCase(extension)) return true;
        }
        return false;
    }

    public boolean hasTags() {
        return audioFile != null;
    }

    /**
     * @return the file's title, artist and album, or null if the file has no tag.
     */
    TrackTags readTags() {
        // Call only when hasTags is true, since audioFile is null otherwise.
        Tag tag = audioFile.getTag();
        return tag == null ? null : new TrackTags(field(tag, FieldKey.TITLE), field(tag, FieldKey.ARTIST),
                field(tag, FieldKey.ALBUM));
    }

    private static String field(Tag tag, FieldKey key) {
        // Gives the first value stored for the key, or null when the tag lacks it.
        return tag.hasField(key) ? tag.getFirst(key) : null;
    }
}
