/**
 * Fills placeholders in text strings and handles sound settings and playback requests.
 * expandPlaceholders and replaceAtPlaceholder put a looked-up name at the first '@' and a
 * formatted amount with its unit at the first '#', using text ids offset by kind. playSound checks
 * the sound and music switches, picks a channel and records the request in GameState.pendingSound.
 * setSoundEnabled marks the settings record dirty so GameLoader saves it. formatTime and
 * replaceCharsWithArray are standalone string helpers.
 */
public final class SoundHelper
{
	public static String expandPlaceholders(String line, int kind, int slot) {
		// The price and cost type from MapController become the amount and currency for the '#'
		// replacement.
		return replaceAtPlaceholder(line, kind, slot, MapController.getPrice(kind, slot), MapController.getCostType(kind, slot));
	}

	public static void setSoundEnabled(int slot, boolean enabled) {
		GameState.soundEnabled[slot] = enabled;
		// Setting dirtyFlags[11] makes GameLoader.saveDirtyRecords write the settings on its next
		// pass.
		GameState.dirtyFlags[11] = true;
	}

	public static void playSound(int sound, int priority, boolean force)	{
		// Sounds 17 and 18 are dropped while the player is already started.
		if((sound == 18 || sound == 17) && MenuController.isPlayerStarted())
			return;
			
		// Unless forced, a sound whose soundTable type is 1 needs soundEnabled[1], and any other
		// sound needs soundEnabled[0].
		if(!force) {
			boolean isMusic = GameState.soundTable[sound][0] == 1;
			if(isMusic) {
				if(!GameState.soundEnabled[1])
					return;
			}
			else {
				if(!GameState.soundEnabled[0])
					return;
			}
		}	

		int chan = GameState.findChannel(sound);
		// muteAll forces channel 0 even when findChannel returned -1, so the -1 check only drops
		// sounds while muteAll is off.
		if (GameState.muteAll) chan = 0;
		
		if(chan == -1)
			return;

		GameState.logMessage("playSound() - stopping sound in channel " + chan + "...");
		GameState.logMessage("StopSoundChannel() - _iChannel:" + chan);
		MenuController.stopPlayback();
		
		try {
			new Exception("Play sound music=================").printStackTrace();
			int soundPriority = GameState.soundTable[sound][1];
			// pending word: sound id in the low bits, table value from bit 8, priority from bit 12
			if((GameState.pendingSound & 0xff) == 255) {
				GameState.pendingSound = (GameState.pendingSound & ~0xffff) | sound | soundPriority << 8 | priority << 12;
			}
			else if((GameState.pendingSound >> 8 & 0xf) > soundPriority) {
				GameState.pendingSound = (GameState.pendingSound & ~0xffff) | sound | soundPriority << 8 | priority << 12;
			}
		} catch(Exception  e) {
			e.printStackTrace();
		}

		// The channel is recorded as holding this sound even when pendingSound kept an earlier
		// request.
		GameState.channelSound[chan] = sound;
		GameState.channelActive[chan] = true;

	}

	public static String replaceHashWithInt(String in, int value)
	{	
		String out = in;
		
		// Only the first '#' is replaced: "x#y#" with 7 gives "x7y#".
		int pos = in.indexOf('#');
		if(pos != -1) {		
			out = out.substring(0, pos) + value + out.substring(pos + 1);
		}
		
		return out;
	}

	public static void reloadTexts(int i)	{
		int fileChoice;
		fileChoice = i;
		fileChoice = 0;

		String filename = "";
		// fileChoice is set to 0 just above, so both branches pick the same resource path "/4".
		switch(fileChoice)	{
			case 0:	filename = "/4";	break;	
			default:	filename = "/4";	break;	
		}

		// Texts are cleared before loading, and textLanguage is reset to 0 whatever the argument.
		GameState.clearTexts();

		GameState.loadTexts(filename, 0);

		GameState.textLanguage = 0;
	}

	public static String replaceAtPlaceholder(String in, int kind, int slot, int amount, int currency)	{
		String out = in;
	
		int pos = in.indexOf('@');
		if(pos != -1)
		{
			String name = null;
			// Each kind goes through translateCode with its own table index and name getter. An
			// unmatched kind leaves name null, which concatenation inserts as "null".
			switch(kind)	{
				case 39:name = getAnimalName( MenuController.translateCode(slot, 0) );break;
				case 41:name = getTreeName( MenuController.translateCode(slot, 1) );break;
				case 40:name = getBuildingName( MenuController.translateCode(slot, 2) );break;
				case 38:name = getLabel( MenuController.translateCode(slot, 3) );break;
				case 101:name = getPathName( MenuController.translateCode(slot, 4) );break;
			}	

			out = out.substring(0, pos) + name + out.substring(pos + 1);
		}	

		
		// The '#' step runs whether or not an '@' was found.
		out = SoundHelper.replaceHashWithAmount(out, amount, currency);

		return out;
	}

	/**
	 * currency picks the unit family, 0 or 1, and amount equal to 1 picks the singular string. Any
	 * other currency returns null, and a '#' replacement would then insert "null".
	 */
	static String formatAmount(final int amount, final int currency)	{
		if(currency == 0)	{
			if(amount == 1)  {
				return GameState.formatValue( amount, GameState.textLanguage ) + " " + GameState.getText(115, 0);
			}
			else  {
				return GameState.formatValue( amount, GameState.textLanguage ) + " " + GameState.getText(116, 0);
			}
		}
		else if(currency == 1)	{
			if(amount == 1) {
				return GameState.formatValue( amount, GameState.textLanguage ) + " " + GameState.getText(117, 0);
			}
			else {
				return GameState.formatValue( amount, GameState.textLanguage ) + " " + GameState.getText(118, 0);
			}
		}
		
		return null;
	}

	public static String getAnimalName(int index)  {return GameState.getText(index + 278, 0);}
	
	public static String replaceHashWithAmount(String in, int amount, int currency)	{
		String out = in;
		
		int pos = in.indexOf('#');
		if(pos != -1)
		{	
			out = out.substring(0, pos) + formatAmount(amount, currency) + out.substring(pos + 1);
		}
		
		return out;
	}

	static String formatTime(int time, boolean includeHours)	{
		// Splits milliseconds into whole hours, minutes and seconds: 3725000 gives 1, 2 and 5,
		// formatted "1:02:05". Minutes and seconds are padded to two digits, hours are not.
		int h = time / 3600000;	time -= h * 3600000;
		int m = time / 60000;		time -= m * 60000;
		int s = time / 1000;

		String sH = "" + h;
		String sM = m < 10 ? "0"+m : ""+m;
		String sS = s < 10 ? "0"+s : ""+s;

		sH = "" + sH + ":";

		String timeStr = "" + sH + sM + ":" + sS;
		return timeStr;
	}

	public static String getBuildingName(int index)  {return GameState.getText(index + 318, 0);}
	public static String getTreeName(int index) {return GameState.getText(index + 357, 0);}
	public static String getLabel(int index)		{ return GameState.getText(index + 333, 0); }

	static String replaceCharsWithArray(final String in, final String[] values, final char separatorChar)	{
		int currValue = 0;
		String out = "";

		// Each separatorChar takes the next entry of values in order, so values needs at least as
		// many entries as there are separators, or an ArrayIndexOutOfBoundsException is thrown.
		for(int pos = 0; pos < in.length(); pos++)
		{
			if(in.charAt(pos) == separatorChar)
			{	
				out += values[currValue];
				currValue++;
			}	
			else
			{	
				out +=  in.charAt(pos);
			}	
		}	

		return out;
	}

	public static void clearChannelZero() {
		for(int i = 0; i < 1; i++) {
			// The loop body runs once and clears only channel 0's active flag.
			GameState.channelActive[0] = false;
		}
	}


	public static String getPathName(int index)	{return GameState.getText(index + 377, 0);}
}
