/*
 * Plays preloaded sound files by id, one MediaPlayer per id. loadSound must run before playSound
 * for an id; unknown ids are ignored. If a sound is already playing and the caller asks to queue,
 * a marker is pushed onto that id's stack; when playback completes, one marker is popped and the
 * sound restarts, so each queued request plays once more in turn.
 */
package com.zalvalor.talisman.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Stack;

public class SoundPlayer {

    private final HashMap<Integer, MediaPlayer> mediaPlayerMap = new HashMap<Integer, MediaPlayer>();
    /**
     * The stacks hold plain markers and are used only as counters of pending replays per id.
     */
    private final HashMap<Integer, Stack<Object>> soundQueue = new HashMap<Integer, Stack<Object>>();
    private final Context context;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    public void playSound(int soundId, boolean optionalAddMessageToStackIfSoundIsPlaying) {
        MediaPlayer soundPlayer = mediaPlayerMap.get(soundId);
        if (soundPlayer != null) {
            // Without the queue flag, a playing sound is rewound and restarted instead of queued.
            if (soundPlayer.isPlaying() && optionalAddMessageToStackIfSoundIsPlaying) {
                addToQueue(soundId);
            } else {
                soundPlayer.seekTo(0);
                soundPlayer.start();
            }
        }
    }

    public void loadSound(File file, final int soundId) {
        try {
            MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(file));
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer completedPlayer) {
                    // Replays continue until the stack is empty, so three queued requests give
                    // three more full plays after the current one.
                    if(!isQueueEmpty(soundId)) {
                        removeFromQueue(soundId);
                        completedPlayer.seekTo(0);
                        completedPlayer.start();
                    }
                }
            });
            mediaPlayerMap.put(soundId, player);
            soundQueue.put(soundId, new Stack<Object>());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addToQueue(int soundId) {
        soundQueue.get(soundId).push(new Object());
    }

    private void removeFromQueue(int soundId) {
        soundQueue.get(soundId).pop();
    }

    private boolean isQueueEmpty(int soundId) {
        return soundQueue.get(soundId).isEmpty();
    }

    public void release() {
        // Releases every loaded player; they cannot be played again afterwards.
        for (MediaPlayer mediaPlayer : mediaPlayerMap.values()) {
            mediaPlayer.release();
        }
    }
}
