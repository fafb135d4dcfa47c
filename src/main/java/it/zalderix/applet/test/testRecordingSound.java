/*
 * Opens a capture line for 8 kHz, 16-bit, mono, signed, big-endian samples on the sixth listed
 * mixer; isRunning prints false because open does not start it.
 */
package it.zalderix.applet.test;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

public class testRecordingSound {

	public static void main(String[] args) {
		try{
			 AudioFormat format = new AudioFormat(8000.0f, 16, 1, true, true);
			 TargetDataLine targetDataLine = AudioSystem.getTargetDataLine(format, AudioSystem.getMixerInfo()[5]);
			targetDataLine.open();
			
			 System.out.println(targetDataLine.isRunning());
			
			
		}catch (Exception e) {
			System.out.println(e);
		}

	}

}
