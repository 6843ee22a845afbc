package asia.idoo.utils;

import android.os.Vibrator;

public class VibrationUtils {

	static private Vibrator vibrator;

	static public void vibration(Vibrator v) {

		vibrator = v;
		
		
		int dot = 50; // length of a
						// Morse Code "dot" in milliseconds
		int dash = 125; // length of a Morse Code "dash" in milliseconds
		int short_gap = 50; // length of Gap
							// Between dots/dashes
		int medium_gap = 125; // length of Gap between
								// Letters
		int long_gap = 250; // length of Gap between Words

		long[] pattern = { 0, // Start
				dot, short_gap, dot, short_gap, dot, // s
				medium_gap, dash, short_gap, dash, short_gap, dash, // o
				medium_gap, dot, short_gap, dot, short_gap, dot, // s
				long_gap };

		vibrator.vibrate(pattern, -1);
	}
	
	static public void cancel(){
		if(vibrator != null){
			vibrator.cancel();
		}
	}
}
