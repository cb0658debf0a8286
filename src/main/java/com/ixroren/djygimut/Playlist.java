package com.ixroren.djygimut;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks that the player plays, with its place in them. PlaylistFile loads and saves a playlist
 * in the app's files directory; PlaylistBuilder makes one and adds tracks to it.
 */
public class Playlist
{
    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String source;
    public final List<Track> tracks;
    /**
     * The index of the track that the player is at.
     */
    public final int navigator;
    /**
     * How the tracks are grouped into sections.
     */
    public final String sectioner;
    /**
     * The player's state, as it was saved.
     */
    public final String state;

    private Playlist(String id, String source, List<Track> tracks, int navigator, String sectioner, String state)
    {
        this.id = id;
        this.source = source;
        this.tracks = tracks;
        this.navigator = navigator;
        this.sectioner = sectioner;
        this.state = state;
    }

    public Playlist(PlaylistFile file, Context context)
    {
        this(file.id, file.source, file.tracks, file.navigator, file.sectioner, file.state);
    }

    /**
     * Reads and writes one playlist file. The service cancels a load from another thread by
     * setting fileState to CANCELLED.
     */
    public static class PlaylistFile
    {
        public enum FileState { WAITING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile FileState fileState = FileState.WAITING;
        /**
         * The time of the file last loaded.
         */
        public long lastModified;
        private String id = "";
        private String source = "";
        private List<Track> tracks = new ArrayList<>();
        private int navigator;
        private String sectioner = "";
        private String state = "";

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            id = playlist.id;
            source = playlist.source;
            tracks = playlist.tracks;
            navigator = playlist.navigator;
            sectioner = playlist.sectioner;
            state = playlist.state;
        }

        public boolean isCancelled()
        {
            return fileState == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException
        {
            fileState = FileState.RUNNING;
            lastModified = context.getFileStreamPath(filename).lastModified();
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
            {
                id = in.readUTF();
                source = in.readUTF();
                navigator = in.readInt();
                sectioner = in.readUTF();
                state = in.readUTF();
                tracks = new ArrayList<>();
                for (int count = in.readInt(); count > 0 && !isCancelled(); --count)
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
            }
            catch (IOException e)
            {
                fileState = FileState.FAILED;
                throw e;
            }
            if (!isCancelled())
                fileState = FileState.DONE;
        }

        public void save(Context context, String filename) throws IOException
        {
            fileState = FileState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
            {
                out.writeUTF(id);
                out.writeUTF(source);
                out.writeInt(navigator);
                out.writeUTF(sectioner);
                out.writeUTF(state);
                out.writeInt(tracks.size());
                for (Track track : tracks)
                {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            }
            catch (IOException e)
            {
                fileState = FileState.FAILED;
                throw e;
            }
            fileState = FileState.DONE;
        }
    }

    /**
     * Makes a playlist, adding tracks to the ones it starts with. The service cancels it from
     * another thread while addTracks runs.
     */
    public static class PlaylistBuilder
    {
        public enum BuilderState { WAITING, RUNNING, DONE, CANCELLED }

        public volatile BuilderState buildState = BuilderState.WAITING;
        public List<Track> tracks = new ArrayList<>();
        public int navigator;
        public String sectioner = "";
        public String state = "";
        private final String id;
        private final String source;

        public PlaylistBuilder(String id, String source)
        {
            this.id = id;
            this.source = source;
        }

        /**
         * Appends one track for each index of files to tracks.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] track_types)
        {
            buildState = BuilderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); ++i)
                tracks.add(new Track(files[i], titles[i], descriptions[i], track_types[i]));
            return this;
        }

        public Playlist build()
        {
            if (!isCancelled())
                buildState = BuilderState.DONE;
            return new Playlist(id, source, tracks, navigator, sectioner, state);
        }

        public void cancel()
        {
            buildState = BuilderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return buildState == BuilderState.CANCELLED;
        }
    }
}
