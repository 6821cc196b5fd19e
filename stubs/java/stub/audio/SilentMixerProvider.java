package stub.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in audio device, not a rebuild of one: a Java Sound mixer whose SourceDataLine takes the
 * synthesizer's audio and discards it, as slowly as the audio would play. It lets the JDK's MIDI
 * synthesizer (and so MicroEmulator's MIDI player) open on a machine with no sound device. It is
 * on the class path of the start command and the tests only, never in the MIDlet jar.
 */
public final class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "discards all audio", "1") { };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO)
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        return new SilentMixer();
    }

    /** A mixer with any number of silent source lines and nothing else. */
    static final class SilentMixer implements Mixer {
        static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, null);

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info))
                throw new IllegalArgumentException("only source data lines: " + info);
            return new SilentLine();
        }

        // One line, so no mixer that can mix: Java Sound then takes a real sound card's mixer first
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? 1 : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** Discards what is written, waiting as long as it would take to play. */
    static final class SilentLine implements SourceDataLine {
        AudioFormat format;
        int bufferSize;
        boolean open;
        boolean running;
        long frames;
        long playedUntil;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
        }

        public void open(AudioFormat format) { open(format, (int) format.getFrameRate() / 2 * format.getFrameSize()); }

        public int write(byte[] data, int offset, int length) {
            int count = length / format.getFrameSize();
            long now = System.nanoTime();
            playedUntil = Math.max(playedUntil, now) + (long) (count * 1e9 / format.getFrameRate());
            frames += count;
            // Keeps about one buffer ahead of the clock, as a real line would
            long wait = playedUntil - now - (long) (bufferSize / format.getFrameSize() * 1e9 / format.getFrameRate());
            try {
                if (wait > 0)
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return count * format.getFrameSize();
        }

        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public Line.Info getLineInfo() { return SilentMixer.LINE; }
        public void open() { open(format); }
        public void close() { open = false; running = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
