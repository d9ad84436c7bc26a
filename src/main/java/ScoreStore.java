import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 用户记分卡
 */
final class ScoreStore {

	/**
	 * Record 1 layout: int count, int highlightIndex, then count ints, highest first.
	 */
	private final String recordName = "score data"; //记录名称 
	private final int maxEntries = 5;  //最多记录条数
	private final int firstRecordId = 1; //记录id

	private RecordStore store;  
	private int[] scores;  //当前分数记录
	private int highlightIndex;//突出 

	ScoreStore() 
	{
		try {
			// open or create a store 
			store = RecordStore.openRecordStore(recordName, true); 

			// An empty store yields no scores and a highlightIndex of -1.
			if (store.getNumRecords() != 0) 
			{
				byte[] data = store.getRecord(firstRecordId); 
				final ByteArrayInputStream byteStream = new ByteArrayInputStream(data); 
				final DataInputStream dis = new DataInputStream(byteStream); 

				// The stored count sizes the array, so the loop below reads exactly that many
				// ints.
				scores = new int[dis.readInt()];
				highlightIndex = dis.readInt(); 

				for (int i = 0; i < scores.length; i++)
					scores[i] = dis.readInt(); 

				dis.close();
				byteStream.close();
			} else {
				scores = new int[0]; 
				highlightIndex = -1; 
			}
		}
		catch (RecordStoreException ex)   
		{
			scores = new int[0]; 
		} catch (IOException ex) {
			// An unreadable record counts as no scores; the next save writes over it.
			scores = new int[0]; 
		}
	}

	/**
	 * return the scores, in order from highest to lowest.
	 * 
	 * @return scores
	 */
	public int[] getScores() {
		return scores; 
	}

	/**
	 * return the position of the most recently added high score, relative
	 * to other scores.
	 * 
	 * @return index to the <tt>int[]</tt> returned by
	 * {@link #getScores() getScores}, or -1 if no high score was
	 * added since the record was opened.
	 */
	public int getHighlightIndex() {
		return highlightIndex; 
	}

	/** Close the record store. */
	public void close() {
		try {
			if (store != null) 
				store.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	/**
	 * save record 
	 */
	private void save() 
	{
		// a store that did not open keeps nothing 
		if (store == null) 
			return; 
		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			DataOutputStream dos = new DataOutputStream(baos); 

			// write out scores.length, highlightIndex, and scores[] 
			dos.writeInt(scores.length); 
			dos.writeInt(highlightIndex); 

			for (int i = 0; i < scores.length; i++)  
				dos.writeInt(scores[i]); 

			// collect the bytes and close streams 
			byte[] data = baos.toByteArray();

			dos.close(); 
			baos.close(); 

			// write to record store 
			if (store.getNumRecords() == 0) 
				store.addRecord(data, 0, data.length);
			else 
				store.setRecord(firstRecordId, data, 0, data.length); 

		} catch (RecordStoreException ex) {
		}
		catch (IOException ex) {
		}
	}

	/**
	 * add a score, and save the result 
	 * @param score
	 */

	public void addScore(int score) 
	{
		// Insertion works by carrying: once score beats a slot it takes that slot and the
		// displaced value moves on down. {50,30,10} plus 40 gives {50,40,30} and carries 10, which
		// is then appended. An equal score stays below the existing one.
		int tmpScore; 
		boolean once = true;
		for (int i = 0; i < scores.length; i++)  
			if (score > scores[i]) 
			{
				if (once) 
				{
					// a high score, set highlightIndex  
					highlightIndex = i;
					once = false;
				}

				tmpScore = scores[i];
				scores[i] = score;
				score = tmpScore; 
			}

		// At five entries the carried smallest value is dropped; if nothing was beaten,
		// highlightIndex keeps the value read from the record.
		if (scores.length < maxEntries) { // add to end of array 
			// A score that beat none but still fits is highlighted in the new last slot.
			if (once) 
				highlightIndex = scores.length;  
			int[] a = new int[scores.length + 1]; 
			System.arraycopy(scores, 0, a, 0, scores.length); 
			a[scores.length] = score; 
			scores = a; 
		}

		// Writes on every call, even when the list did not change.
		save(); 
	}
}
