/*
 * MIDlet entry point that restores the saved sound setting, registers itself as the shared
 * instance and shows a new GameCanvas. The static flag soundOn is shared state: loadOption fills
 * it from the record store at construction, toggleSound starts or stops the looping melody
 * according to it, and saveOption writes it back as a single byte.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MyMIDlet extends MIDlet {
	private static Display display;
	public static MyMIDlet instance;
	public static boolean soundOn = true;
	public static Sound sound;
	// melody in Nokia tone format
	public final static byte[] melodyData =
	{2, 74, 58, 64, 4, 0, 87, 36, -125, 80, 33, 3, 76, 73, 22, 32, -45, 8, 48, -45, 
	72, 64, -61, 13, 64, -124, 13, 49, 36, 88, -125, 77, 33, 3, 77, 33, 3, 12, 47, 2, 
	16, 46, -61, -116, 46, -62, 12, 46, -46, 16, 44, -62, -48, 33, 2, -52, 52, -62, -56, 
	42, -62, 108, 34, -62, 44, 52, -64, 0,};
	private static GameCanvas mainScreen;
	
	public MyMIDlet() {
		// Runs before the canvas is built, so soundOn already holds the stored value when
		// GameCanvas is constructed.
		loadOption();
		instance = this;
		display = Display.getDisplay(this);
		mainScreen = new GameCanvas();
		display.setCurrent(mainScreen);
	}

	public final void startApp() {
	}

	public final void pauseApp() {
		stopSound();
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		notifyDestroyed();       
	}
	
	/**
	 * Static exit path that ends the MIDlet through the registered instance, then drops the
	 * reference.
	 */
	public static final void shutdown() {
		instance.destroyApp(true);
		instance = null;
	}

	/**
	 * Reads soundOn rather than flipping it. When on, it creates and plays a new Sound if none
	 * exists, releases one that has stopped playing, and leaves a playing one alone. Any exception
	 * stops the sound.
	 */
	public final void toggleSound() {
		if (!soundOn){
			stopSound();
		}else{
			try {
				if (sound != null) {
					if (sound.getState() != Sound.SOUND_PLAYING) {
						sound.stop();
						sound = null;
					}
				} else {
					sound = new Sound(melodyData, Sound.FORMAT_TONE);
					sound.play(0);
				}
			} catch (Exception e) {
				System.out.println("sound error");
				stopSound();
			}
		}
	}

	public final void stopSound() {
		try {
			if (sound != null) {
				sound.stop();
				sound = null;
				System.gc();
			}
		} catch (Exception e) {
		}
	}
	
	public final static void saveOption() {
		RecordStore rms = null;
		try {
			// recreate the store so it holds only the current option record
			rms = RecordStore.openRecordStore("optiondb", true); 
			rms.closeRecordStore();
			// Opening with create=true first keeps the delete from failing on a missing store, and
			// the store must be closed before it can be deleted.
			RecordStore.deleteRecordStore("optiondb");
			rms = RecordStore.openRecordStore("optiondb", true); 
			byte[] objectState = new byte[1];
			objectState[0] = (byte)((soundOn) ? 1 : 0);
			rms.addRecord(objectState, 0, objectState.length); 
			rms.closeRecordStore();
		} catch (Exception e) {
			// a failed write must not leave the store open
			try {
				// If the first open failed, rms is null and the inner catch absorbs the resulting
				// exception.
				rms.closeRecordStore();
			} catch (Exception e2) {
			}
		}
	}
	
	public final static void loadOption() {
		try {
			RecordStore rms = RecordStore.openRecordStore("optiondb", true); 
			// On a first run the store is empty, so the default true stays.
			if (rms.getNumRecords() > 0) {
				RecordEnumeration re = rms.enumerateRecords(null, null, false);
				byte[] bytes = re.nextRecord();
				// Only the first enumerated record is read, and any byte other than 1 means off.
				soundOn = (bytes[0] == 1);
				re.destroy();
			}
			rms.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
