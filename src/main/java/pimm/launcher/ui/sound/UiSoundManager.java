/*
 * Synthesizes a short sine-tone PCM clip for each cue in the constructor and plays the clips on a
 * single virtual worker thread, so callers never block on audio. update copies the interface flag,
 * ambient flag and volume from the config. playInterface and playAmbient check those flags and
 * share a per-cue rate limit before queueing playback. close stops new playback and interrupts the
 * worker.
 */
package pimm.launcher.ui.sound;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import pimm.launcher.config.LauncherConfig;

/** Генерирует короткие синтетические cue один раз и воспроизводит их на отдельном виртуальном потоке. */
public final class UiSoundManager implements AutoCloseable {
	private static final float SAMPLE_RATE = 22_050f;
	public enum Cue {HOVER, CLICK, PORTAL, WRENCH, MAGIC, PAGE, SUCCESS}

	private final Map<Cue, byte[]> pcm = new EnumMap<>(Cue.class);
	private final Map<Cue, Long> lastPlayed = new EnumMap<>(Cue.class);
	private final ExecutorService worker = Executors.newSingleThreadExecutor(Thread.ofVirtual().name("pimm-ui-sound-", 0).factory());
	private volatile boolean interfaceEnabled;
	private volatile boolean ambientEnabled;
	private volatile double volume = .25;
	private volatile boolean closed;

	public UiSoundManager() {
		// Все cue подготовлены заранее, поэтому hover не требует генерации во время движения курсора.
		for (Cue cue : Cue.values()) pcm.put(cue, synthesize(cue));
	}

	public void update(LauncherConfig config) {
		interfaceEnabled = config.interfaceSounds();
		ambientEnabled = config.ambientSounds();
		// Maps the 0 to 100 percent setting to a gain clamped to 0 through 1, so 40 gives 0.4 and
		// 150 gives 1.0.
		volume = Math.max(0, Math.min(1, config.soundVolume() / 100.0));
	}

	public void playInterface(Cue cue) {if (interfaceEnabled) play(cue);}
	public void playAmbient(Cue cue) {if (ambientEnabled) play(cue);}
	public int cachedCueCount() {return pcm.size();}

	private void play(Cue cue) {
		if (closed || cue == null || volume <= .001) return;
		long now = System.nanoTime();
		synchronized (lastPlayed) {
			// Слишком часто повторяющееся событие пропускается, но не накапливает очередь и не блокирует UI.
			long previous = lastPlayed.getOrDefault(cue, 0L);
			// 120_000_000 nanoseconds is 120 ms. The check and the timestamp update happen under
			// one lock, so two threads cannot both pass for the same cue.
			if (now - previous < 120_000_000L) return;
			lastPlayed.put(cue, now);
		}
		byte[] source = pcm.get(cue);
		// Volume is read once here, so a later update does not change clips that are already
		// queued.
		double gain = volume;
		worker.submit(() -> output(source, gain));
	}

	private static void output(byte[] source, double gain) {
		AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
		try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
			// Scaling works on a copy, so the cached clip stays at full level for later plays.
			// Samples are 16-bit signed little-endian mono, matching synthesize.
			byte[] scaled = source.clone();
			for (int index = 0; index + 1 < scaled.length; index += 2) {
				short sample = (short) ((scaled[index] & 0xff) | (scaled[index + 1] << 8));
				int value = (int) Math.round(sample * gain);
				scaled[index] = (byte) value;
				scaled[index + 1] = (byte) (value >>> 8);
			}
			line.open(format, scaled.length);
			line.start();
			line.write(scaled, 0, scaled.length);
			// drain blocks until the clip has played, so the single worker plays queued clips one
			// after another.
			line.drain();
		} catch (Exception ignored) {
			// Отсутствие аудиоустройства технически не должно влиять на запуск игры.
		}
	}

	private static byte[] synthesize(Cue cue) {
		int durationMs = switch (cue) {
			case HOVER -> 45;
			case CLICK -> 65;
			case PORTAL, MAGIC -> 150;
			case WRENCH -> 55;
			case PAGE -> 90;
			case SUCCESS -> 130;
		};
		double frequency = switch (cue) {
			case HOVER -> 620;
			case CLICK -> 410;
			case PORTAL -> 190;
			case WRENCH -> 920;
			case MAGIC -> 520;
			case PAGE -> 280;
			case SUCCESS -> 740;
		};
		// For HOVER, 22050 × 45 / 1000 = 992.25, which rounds to 992 samples stored as 1984 bytes.
		int samples = Math.round(SAMPLE_RATE * durationMs / 1000f);
		byte[] result = new byte[samples * 2];
		for (int index = 0; index < samples; index++) {
			double progress = index / (double) Math.max(1, samples - 1);
			// The half-sine envelope rises from zero and returns to zero with a peak of 0.18 of
			// full scale, about 5898, so each clip starts and ends silently.
			double envelope = Math.sin(progress * Math.PI) * .18;
			// Only PORTAL adds progress × 170 to the frequency term, taking it from 190 up to 360
			// over the clip.
			double phase = Math.TAU * (frequency + (cue == Cue.PORTAL ? progress * 170 : 0)) * index / SAMPLE_RATE;
			short sample = (short) Math.round(Math.sin(phase) * envelope * Short.MAX_VALUE);
			result[index * 2] = (byte) sample;
			result[index * 2 + 1] = (byte) (sample >>> 8);
		}
		return result;
	}

	@Override
	public void close() {
		closed = true;
		worker.shutdownNow();
	}
}
