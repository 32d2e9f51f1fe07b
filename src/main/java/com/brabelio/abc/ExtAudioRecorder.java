/*
 * Keeps the WAV file valid at each step: prepare() writes a 44-byte header with a zero data size,
 * the reader thread appends raw little-endian samples after it, and stop() waits for that thread
 * before rewriting the header with the final byte count. The state field gates each public call
 * and also ends the reader loop. A call in the wrong order, or an I/O error, logs and moves to
 * ERROR, after which prepare(), start() and stop() all refuse.
 */
package com.brabelio.abc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into a WAV file, 16-bit PCM mono: prepare() writes the header, start()
 * reads the microphone on its own thread and stop() fills in the header's sizes.
 */
public class ExtAudioRecorder {
	public enum State {INITIALIZING, READY, RECORDING, STOPPED, ERROR}

	private static final int SAMPLE_RATE = 44100;
	private final AudioRecord audioRecord;
	private final byte[] buffer;
	/**
	 * Volatile so the reader thread sees the change to STOPPED or ERROR and leaves its loop.
	 */
	private volatile State state;
	private String outputFile;
	private RandomAccessFile wavFile;
	private Thread reader;
	/**
	 * Bytes of sample data appended so far; writeHeader() puts it in both size fields.
	 */
	private int dataSize;
	private int maxAmplitude;

	// Only the uncompressed recorder is written: nothing asks for a compressed one.
	public static ExtAudioRecorder getInstanse(boolean recordingCompressed){
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder(){
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		buffer = new byte[bufferSize];
		state = audioRecord.getState() == AudioRecord.STATE_INITIALIZED ? State.INITIALIZING : State.ERROR;
	}

	public State getState(){
		return state;
	}

	public void setOutputFile(String path){
		outputFile = path;
	}

	public void prepare(){
		if (state != State.INITIALIZING){
			fail("prepare() in state " + state);
			return;
		}
		try{
			wavFile = new RandomAccessFile(outputFile, "rw");
			// Truncates any earlier file, so the new data starts right after the header.
			wavFile.setLength(0);
			writeHeader();
			state = State.READY;
		} catch(IOException e){
			fail(e.toString());
		}
	}

	public void start(){
		if (state != State.READY){
			fail("start() in state " + state);
			return;
		}
		audioRecord.startRecording();
		state = State.RECORDING;
		reader = new Thread(() -> {
			while (state == State.RECORDING){
				int read = audioRecord.read(buffer, 0, buffer.length);
				if (read > 0)
					append(read);
			}
		});
		reader.start();
	}

	private synchronized void append(int length){
		ByteBuffer samples = ByteBuffer.wrap(buffer, 0, length).order(ByteOrder.LITTLE_ENDIAN);
		// Reads whole 16-bit samples only, so an odd trailing byte is left out of the peak.
		while (samples.remaining() > 1)
			maxAmplitude = Math.max(maxAmplitude, Math.abs(samples.getShort()));
		try{
			wavFile.write(buffer, 0, length);
			dataSize += length;
		} catch(IOException e){
			fail(e.toString());
		}
	}

	// The largest sample read since the previous call, 0 when nothing new was read.
	public synchronized int getMaxAmplitude(){
		int amplitude = maxAmplitude;
		maxAmplitude = 0;
		return amplitude;
	}

	public void stop(){
		if (state != State.RECORDING){
			fail("stop() in state " + state);
			return;
		}
		state = State.STOPPED;
		audioRecord.stop();
		try{
			// Waits for the last append, so the header below counts every written byte.
			reader.join();
			writeHeader();
			wavFile.close();
		} catch(Exception e){
			fail(e.toString());
		}
	}

	public void release(){
		if (state == State.RECORDING)
			stop();
		audioRecord.release();
	}

	private void writeHeader() throws IOException{
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16);
		// Format 1 (PCM), one channel, and a byte rate of 44100 × 2 = 88200, since each mono
		// sample takes two bytes; one second of audio gives a dataSize of 88200 and a RIFF size of
		// 88236.
		header.putShort((short)1).putShort((short)1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
		header.putShort((short)2).putShort((short)16).put("data".getBytes()).putInt(dataSize);
		wavFile.seek(0);
		wavFile.write(header.array());
	}

	private void fail(String message){
		Log.e("ExtAudioRecorder", message);
		state = State.ERROR;
	}
}
