/**
 * Turns a packed script stream into per-script tables in GameState and runs them. compileScripts
 * sizes and fills tables for script states, entries, commands, start conditions and end actions.
 * activateScript puts a script in the active list, which holds at most five, or else in a wait
 * queue. runActiveScripts executes each entry's immediate commands until it meets a wait, and
 * dispatchEvent moves that wait on when a matching event arrives. A finished script applies its
 * end actions and frees room for waiting scripts. The class also advances a funding timeline,
 * reads and edges a square cell grid, and holds small interface helpers.
 */
public final class ScriptRunner {
    /**
     * Reads the shared value table at the slot that getScriptSlot returns, which is entry word 11
     * as filled from the entry header. scriptIdx and dataIdx must name a compiled entry.
     */
    static int getCompletePrice(int scriptIdx, int dataIdx) {
        return GameState.scriptValues[getScriptSlot(scriptIdx, dataIdx)];
    }

    public static void advanceTimeline() {
        int newIdx = 0;
        int time = 0;
        // The rows hold durations, and the running sum gives each row's start time. For example,
        // with times 5, 3, 4 and fundGiven 9, the sums are 5, 8, 12, so newIdx becomes 2.
        for (int i = 0; i < GameState.fundTimeline.length; i++) {
            time += GameState.fundTimeline[i][0];
            // A row counts as reached when fundGiven equals its running sum. With durations 5, 3,
            // 4 and fundGiven 8, newIdx is also 2.
            if (GameState.fundGiven < time) {
                break;
            }
            newIdx++;
        }
        // Rows run only once, because fundRowsDone records how many have already been applied. A
        // call that reaches no new row does nothing, and a drop in fundGiven never undoes rows.
        if (newIdx > GameState.fundRowsDone && newIdx <= GameState.fundTimeline.length) {
            for (int i = GameState.fundRowsDone; i < newIdx; i++) {
                int[] row = GameState.fundTimeline[i];
                // Column 1 picks the row's effect and columns 2 and 3 are its arguments: 0 unlocks
                // an entry and 1 grants currency. Any other type does nothing but still counts as
                // done.
                switch (row[1]) {
                    case 0:
                        // A kind of -1 marks an unlock row with nothing to unlock.
                        if (row[2] != -1) {
                            MapController.unlockEntry(row[2], row[3]);
                        }
                        break;
                    case 1:
                        GameState.addCurrency(row[2], row[3], true);
                        break;
                }
            }
            // Stored only after all newly reached rows have run; the next call starts from this
            // count.
            GameState.fundRowsDone = newIdx;
            // elapsedTime becomes the running sum up to the last reached row, not fundGiven
            // itself. With durations 5, 3, 4 and newIdx 2 it is 5 + 3 = 8, even when fundGiven is
            // 9.
            int lastRowStart = 0;
            for (int i = 0; i <= newIdx - 1; i++) {
                lastRowStart += GameState.fundTimeline[i][0];
            }
            GameState.elapsedTime = lastRowStart;
            // Screen 14 and the level refresh happen once for each call that reaches new rows, not
            // once per row.
            GameFlow.openScreen(14, null, -1, true);
            GameFlow.updateLevel(true);
            GameState.dirtyFlags[4] = true;
            // Event 32 wakes waits with opcode 31, which is the timeline-finished wait, once the
            // last row has run.
            if (isTimelineFinished()) {
                dispatchEvent(32, -1, -1, -1);
            }
        }
    }

    // Each record is a length byte followed by that many little-endian 16-bit words; word 0 is the opcode.
    static void compileScripts() {
        // Per-script counters for the first pass. They set the limits: at most 100 scripts, and at
        // most 3 entries per script, because the second index of commandCounts is the entry
        // number.
        int[] entryCounts = new int[100];
        int[] conditionCounts = new int[100];
        int[] actionCounts = new int[100];
        int[][] commandCounts = new int[100][3];
        GameState.openPack("/10");
        // The bytes are read before closePack, so the pack only has to stay open for this one
        // read.
        byte[] scriptBytes = GameState.loadBytes(0);
        GameState.closePack();
        int pos = 0;
        // Both counters start at -1 and each header increments one of them, so the first script
        // and the first entry get index 0. Every 151 record must follow a 150, and every command
        // must follow a 151.
        int scriptCount = -1;
        int entryCount = -1;
        // first pass: size the tables
        if (scriptBytes.length > 0) {
            while (pos < scriptBytes.length) {
                // The length byte is read as a signed Java byte and counts 16-bit words, not
                // bytes. A record therefore takes 1 + 2 × length bytes and holds at most 127
                // words, and word 0 must exist for the opcode switch.
                short[] words = new short[scriptBytes[pos]];
                pos++;
                for (int i = 0; i < words.length; i++) {
                    // The high byte keeps its sign. Bytes 150, 0 give 150, and bytes 255, 255 give
                    // 255 + (-256) = -1, the value used for an empty field throughout.
                    words[i] = (short) ((scriptBytes[pos] & 255) + (scriptBytes[pos + 1] << 8));
                    pos += 2;
                }
                // This pass only counts records. 150 opens a script, 151 opens an entry in it, 235
                // to 241 are start conditions, and 245 and 246 are end actions.
                switch (words[0]) {
                    case 150:
                        scriptCount++;
                        entryCount = -1;
                        entryCounts[scriptCount] = 0;
                        conditionCounts[scriptCount] = 0;
                        actionCounts[scriptCount] = 0;
                        break;
                    case 151:
                        entryCounts[scriptCount] = entryCounts[scriptCount] + 1;
                        entryCount++;
                        commandCounts[scriptCount][entryCount] = 0;
                        break;
                    case 235:
                    case 236:
                    case 237:
                    case 238:
                    case 239:
                    case 240:
                    case 241:
                        conditionCounts[scriptCount] = conditionCounts[scriptCount] + 1;
                        break;
                    case 245:
                    case 246:
                        actionCounts[scriptCount] = actionCounts[scriptCount] + 1;
                        break;
                    // Opcode 250 is counted as nothing here, so a marker record adds no command.
                    case 250:
                        break;
                    default:
                        // Any opcode not named above counts as one command of the current entry,
                        // whether it is an immediate command or a wait.
                        commandCounts[scriptCount][entryCount] = commandCounts[scriptCount][entryCount] + 1;
                        break;
                }
            }
        }
        // scriptCount is the last header index plus one.
        GameState.scriptCount = scriptCount + 1;
        // On the first build, while compiled is still false, the long-lived tables are allocated:
        // states, entry lists, conditions and actions. Once compiled is true they are kept, and
        // the second pass skips filling states, conditions and actions, so only entries and
        // commands are rebuilt.
        if (!GameState.compiled) {
            GameState.scriptStates = new short[GameState.scriptCount][];
            GameState.scriptData = new short[GameState.scriptCount][][];
            for (int i = 0; i < GameState.scriptCount; i++) {
                GameState.scriptData[i] = new short[entryCounts[i]][];
            }
            GameState.scriptConditions = new int[GameState.scriptCount][][];
            for (int i = 0; i < GameState.scriptCount; i++) {
                GameState.scriptConditions[i] = new int[conditionCounts[i]][];
            }
            GameState.scriptActions = new int[GameState.scriptCount][];
            for (int i = 0; i < GameState.scriptCount; i++) {
                GameState.scriptActions[i] = new int[actionCounts[i]];
            }
        }
        // Command tables are always rebuilt, each sized exactly from the counts. The second pass
        // must therefore meet the same records in the same order as the first.
        GameState.compiledCommands = new int[GameState.scriptCount][][][];
        for (int i = 0; i < GameState.scriptCount; i++) {
            GameState.compiledCommands[i] = new int[entryCounts[i]][][];
            for (int j = 0; j < entryCounts[i]; j++) {
                GameState.compiledCommands[i][j] = new int[commandCounts[i][j]][];
            }
        }
        // Cursors for the second pass. Each starts at -1 and is incremented when its record is
        // met, the same way as the counters of the first pass.
        int scriptNo = -1;
        int fillPos = 0;
        int entryNo = -1;
        int commandNo = -1;
        int conditionNo = -1;
        int actionNo = -1;
        // second pass: fill the tables
        if (scriptBytes.length > 0) {
            while (fillPos < scriptBytes.length) {
                short[] words = new short[scriptBytes[fillPos]];
                fillPos++;
                for (int i = 0; i < words.length; i++) {
                    words[i] = (short) ((scriptBytes[fillPos] & 255) + (scriptBytes[fillPos + 1] << 8));
                    fillPos += 2;
                }
                // Opcode 250 and any opcode not listed here fill nothing in this pass.
                switch (words[0]) {
                    case 150:
                        scriptNo++;
                        entryNo = -1;
                        commandNo = -1;
                        conditionNo = -1;
                        actionNo = -1;
                        if (!GameState.compiled) {
                            // Script state layout. Word 0 is the script id from header word 2,
                            // word 1 is the finished flag, and word 2 is the active flag, which
                            // starts at 0 by default. Word 3 comes from header word 4, and words 5
                            // to 9 copy header words 3, 8, 5, 6 and 7.
                            short[] state = new short[11];
                            state[0] = words[2];
                            state[1] = 0;
                            state[3] = words[4];
                            state[5] = words[3];
                            state[6] = words[8];
                            state[7] = words[5];
                            state[8] = words[6];
                            state[9] = words[7];
                            state[10] = 0;
                            // When word 3 is 1, hasBlockingScript reports the script. Word 4 is
                            // its opposite, and countFlaggedScripts counts it: word 3 of 1 gives
                            // word 4 of 0, while 0 or 2 gives 1.
                            state[4] = state[3] == 1 ? (short) 0 : (short) 1;
                            GameState.scriptStates[scriptNo] = state;
                            break;
                        } else {
                            break;
                        }
                    case 151: {
                        entryNo++;
                        // Entry layout. Word 0 is the done flag, word 1 the current command index,
                        // word 3 the repeated step or -1, word 5 the repeat target from header
                        // word 3, and word 6 the repeat progress. Word 11 is the slot read by
                        // getScriptSlot. Words 9 and 10 stay 0 here and are reset by
                        // activateScript.
                        short[] entry = new short[12];
                        entry[1] = 0;
                        entry[3] = -1;
                        entry[5] = words[3];
                        entry[6] = 0;
                        entry[2] = -1;
                        entry[4] = words[2];
                        entry[7] = words[4];
                        entry[8] = words[5];
                        entry[11] = words[6];
                        GameState.scriptData[scriptNo][entryNo] = entry;
                        // Commands of the new entry are numbered from 0 again.
                        commandNo = -1;
                        break;
                    }
                    case 160:
                    case 161:
                    case 164:
                    case 165:
                    case 166:
                    case 167:
                    case 168:
                    case 169:
                    case 170:
                    case 172:
                    case 173:
                    case 174:
                    case 175:
                    case 176:
                    case 177:
                    case 178: {
                        // Immediate commands are tagged 1001 and keep their arguments in the same
                        // positions: words 2 onward become cmd 2 onward, and cmd 1 holds the
                        // internal opcode.
                        int newCommandNo = commandNo + 1;
                        int[] cmd = new int[words.length];
                        cmd[0] = 1001;
                        cmd[1] = mapCommandOpcode(words[0]);
                        for (int i = 2; i < words.length; i++) {
                            cmd[i] = words[i];
                        }
                        GameState.compiledCommands[scriptNo][entryNo][newCommandNo] = cmd;
                        commandNo = newCommandNo;
                        break;
                    }
                    case 163:
                    case 171: {
                        int newCommandNo = commandNo + 1;
                        int[] cmd = new int[words.length];
                        cmd[0] = 1001;
                        cmd[1] = mapCommandOpcode(words[0]);
                        // These two commands name one target out of four optional id fields, words
                        // 2 to 5. The last field that is not -1 wins: it puts its kind code (39,
                        // 38, 40 or 41) in cmd 2 and the id in cmd 3. Words -1, 7, -1, -1 give
                        // kind 38 and id 7. If every field is -1, cmd 2 and cmd 3 stay 0.
                        if (words[2] != -1) {
                            cmd[2] = 39;
                            cmd[3] = words[2];
                        }
                        if (words[3] != -1) {
                            cmd[2] = 38;
                            cmd[3] = words[3];
                        }
                        if (words[4] != -1) {
                            cmd[2] = 40;
                            cmd[3] = words[4];
                        }
                        if (words[5] != -1) {
                            cmd[2] = 41;
                            cmd[3] = words[5];
                        }
                        GameState.compiledCommands[scriptNo][entryNo][newCommandNo] = cmd;
                        commandNo = newCommandNo;
                        break;
                    }
                    case 200:
                    case 201:
                    case 204:
                    case 212:
                    case 218:
                    case 219:
                    case 220: {
                        // Waits are tagged 1000. For this group, word 2 equal to 1 marks the step
                        // as the entry's repeated step. Words 3 to 7 are optional ids, and the
                        // last one that is not -1 picks the kind (39, 38, 40, 41 or 101).
                        int newCommandNo = commandNo + 1;
                        int targetSet = 0;
                        // The five target words are dropped and the kind and id pair is added, so
                        // the array is four words shorter than the record. A 10-word record gives
                        // a cmd of length 6, whose slots 4 and 5 come from words 8 and 9.
                        int[] cmd = new int[words.length - 4];
                        cmd[0] = 1000;
                        cmd[1] = mapWaitOpcode(words[0]);
                        // Each marked wait overwrites entry word 3, so only the last marked wait
                        // in an entry stays recorded.
                        if (words[2] == 1) {
                            GameState.scriptData[scriptNo][entryNo][3] = (short) newCommandNo;
                        }
                        if (words[3] != -1) {
                            cmd[2] = 39;
                            // -2 is the wildcard that dispatchEvent accepts for any id.
                            if (words[3] == -2) {
                                cmd[3] = -2;
                            } else {
                                cmd[3] = words[3];
                            }
                            targetSet = 1;
                        }
                        if (words[4] != -1) {
                            cmd[2] = 38;
                            if (words[4] == -2) {
                                cmd[3] = -2;
                            } else {
                                cmd[3] = words[4];
                            }
                            targetSet = 1;
                        }
                        if (words[5] != -1) {
                            cmd[2] = 40;
                            if (words[5] == -2) {
                                cmd[3] = -2;
                            } else {
                                cmd[3] = words[5];
                            }
                            targetSet = 1;
                        }
                        if (words[6] != -1) {
                            cmd[2] = 41;
                            if (words[6] == -2) {
                                cmd[3] = -2;
                            } else {
                                cmd[3] = words[6];
                            }
                            targetSet = 1;
                        }
                        if (words[7] != -1) {
                            cmd[2] = 101;
                            if (words[7] == -2) {
                                cmd[3] = -2;
                            } else {
                                cmd[3] = words[7];
                            }
                            targetSet = 1;
                        }
                        // With no target field set, both kind and id become the -2 wildcard, so
                        // the wildcard checks in dispatchEvent accept any value.
                        if (targetSet == 0) {
                            cmd[2] = -2;
                            cmd[3] = -2;
                        }
                        for (int i = 8; i < words.length; i++) {
                            cmd[i - 4] = words[i];
                        }
                        GameState.compiledCommands[scriptNo][entryNo][newCommandNo] = cmd;
                        commandNo = newCommandNo;
                        break;
                    }
                    case 202:
                    case 203:
                    case 205:
                    case 206:
                    case 207:
                    case 208:
                    case 209:
                    case 210:
                    case 211:
                    case 213:
                    case 214:
                    case 215:
                    case 216:
                    case 217:
                    case 221:
                    case 222:
                    case 223:
                    case 224:
                    case 225:
                    case 226:
                    case 227:
                    case 228:
                    case 229:
                    case 230: {
                        // Plain waits copy words 3 onward into cmd 2 onward. The array keeps the
                        // record's length, so its last slot stays 0: a 5-word record gives cmd 2
                        // and cmd 3 from words 3 and 4, with cmd 4 left at 0. Word 2 again marks
                        // the repeated step.
                        int newCommandNo = commandNo + 1;
                        int[] cmd = new int[words.length];
                        cmd[0] = 1000;
                        cmd[1] = mapWaitOpcode(words[0]);
                        for (int i = 0; i < words.length - 3; i++) {
                            cmd[i + 2] = words[i + 3];
                        }
                        if (words[2] == 1) {
                            GameState.scriptData[scriptNo][entryNo][3] = (short) newCommandNo;
                        }
                        GameState.compiledCommands[scriptNo][entryNo][newCommandNo] = cmd;
                        commandNo = newCommandNo;
                        break;
                    }
                    case 235:
                    case 236:
                    case 237:
                    case 240: {
                        int newConditionNo = conditionNo + 1;
                        // Conditions are stored only on the first build. On a rebuild the cursor
                        // still advances, so later records keep their positions.
                        if (!GameState.compiled) {
                            // cond 0 is the internal condition code and cond 1 onward are words 2
                            // onward, so the array is one word shorter than the record.
                            int[] cond = new int[words.length - 1];
                            cond[0] = mapConditionOpcode(words[0]);
                            for (int i = 2; i < words.length; i++) {
                                cond[i - 1] = words[i];
                            }
                            GameState.scriptConditions[scriptNo][newConditionNo] = cond;
                            conditionNo = newConditionNo;
                            break;
                        } else {
                            conditionNo = newConditionNo;
                            break;
                        }
                    }
                    case 238:
                    case 239:
                    case 241: {
                        int newConditionNo = conditionNo + 1;
                        if (!GameState.compiled) {
                            // As with commands 163 and 171, the last of words 2 to 5 that is not
                            // -1 puts its kind (39, 38, 40 or 41) in cond 1 and its id in cond 2.
                            // The array keeps the record's length, so spare slots stay 0.
                            int[] cond = new int[words.length];
                            cond[0] = mapConditionOpcode(words[0]);
                            if (words[2] != -1) {
                                cond[1] = 39;
                                cond[2] = words[2];
                            }
                            if (words[3] != -1) {
                                cond[1] = 38;
                                cond[2] = words[3];
                            }
                            if (words[4] != -1) {
                                cond[1] = 40;
                                cond[2] = words[4];
                            }
                            if (words[5] != -1) {
                                cond[1] = 41;
                                cond[2] = words[5];
                            }
                            GameState.scriptConditions[scriptNo][newConditionNo] = cond;
                            conditionNo = newConditionNo;
                            break;
                        } else {
                            conditionNo = newConditionNo;
                            break;
                        }
                    }
                    // Action 245 becomes type 0, an unlock. Its kind comes from six optional
                    // fields, words 2 to 7, with codes 39, 38, 40, 41, 101 and 200, and the last
                    // field that is not -1 wins.
                    case 245:
                        actionNo++;
                        if (!GameState.compiled) {
                            int[] cmd = new int[words.length];
                            cmd[0] = mapActionOpcode(words[0]);
                            if (words[2] != -1) {
                                cmd[1] = 39;
                                cmd[2] = words[2];
                            }
                            if (words[3] != -1) {
                                cmd[1] = 38;
                                cmd[2] = words[3];
                            }
                            if (words[4] != -1) {
                                cmd[1] = 40;
                                cmd[2] = words[4];
                            }
                            if (words[5] != -1) {
                                cmd[1] = 41;
                                cmd[2] = words[5];
                            }
                            if (words[6] != -1) {
                                cmd[1] = 101;
                                cmd[2] = words[6];
                            }
                            if (words[7] != -1) {
                                cmd[1] = 200;
                                cmd[2] = words[7];
                            }
                            // packed as type << 19 | kind << 11 | value
                            GameState.scriptActions[scriptNo][actionNo] = (cmd[0] << 19) | (cmd[1] << 11) | cmd[2];
                            break;
                        } else {
                            break;
                        }
                    case 246:
                        actionNo++;
                        if (!GameState.compiled) {
                            int[] cmd = new int[words.length - 1];
                            cmd[0] = mapActionOpcode(words[0]);
                            for (int i = 2; i < words.length; i++) {
                                cmd[i - 1] = words[i];
                            }
                            // Action 246 becomes type 1, a currency grant, and copies words 2 and
                            // 3 straight into kind and value. Packing keeps 3 bits of type, 8 bits
                            // of kind and 11 bits of value, so kind must lie in 0 to 255 and value
                            // in 0 to 2047 to read back unchanged. For example, type 1, kind 2 and
                            // value 50 pack to 524288 + 4096 + 50 = 528434.
                            GameState.scriptActions[scriptNo][actionNo] = (cmd[0] << 19) | (cmd[1] << 11) | cmd[2];
                            break;
                        } else {
                            break;
                        }
                }
            }
        }
    }

    /**
     * Entry word 11 holds word 6 of the entry header; getCompletePrice uses it as an index into
     * the shared value table.
     */
    static int getScriptSlot(int scriptIdx, int dataIdx) {
        return GameState.scriptData[scriptIdx][dataIdx][11];
    }

    /**
     * Maps file wait opcodes to the internal wait codes that runActiveScripts and dispatchEvent
     * switch on. Opcodes 200 to 205 map to opcode minus 199. From 206 to 229 it is opcode minus
     * 198, except that 225 and 226 are swapped to 28 and 27. 230 maps to 7, so 212 gives 14.
     * Anything else gives -1, which no event matches.
     */
    private static int mapWaitOpcode(int opcode) {
        switch (opcode) {
            case 200:
                return 1;
            case 201:
                return 2;
            case 202:
                return 3;
            case 203:
                return 4;
            case 204:
                return 5;
            case 205:
                return 6;
            case 206:
                return 8;
            case 207:
                return 9;
            case 208:
                return 10;
            case 209:
                return 11;
            case 210:
                return 12;
            case 211:
                return 13;
            case 212:
                return 14;
            case 213:
                return 15;
            case 214:
                return 16;
            case 215:
                return 17;
            case 216:
                return 18;
            case 217:
                return 19;
            case 218:
                return 20;
            case 219:
                return 21;
            case 220:
                return 22;
            case 221:
                return 23;
            case 222:
                return 24;
            case 223:
                return 25;
            case 224:
                return 26;
            case 225:
                return 28;
            case 226:
                return 27;
            case 227:
                return 29;
            case 228:
                return 30;
            case 229:
                return 31;
            case 230:
                return 7;
            default:
                return -1;
        }
    }

    /**
     * Drops every script table at once so their memory can be reclaimed; System.gc is only a
     * request. compileScripts has to build the tables again before running, dispatching or
     * activating scripts. hasBlockingScript and countFlaggedScripts still answer false and 0 with
     * the state table gone.
     */
    public static void releaseScriptData() {
        GameState.compiledCommands = null;
        GameState.scriptStates = null;
        GameState.scriptData = null;
        GameState.scriptConditions = null;
        GameState.scriptActions = null;
        System.gc();
    }

    /**
     * Points the player at the target of an entry's current objective.
     * With checkOnly set nothing is shown; the result only tells whether it could be.
     */
    static boolean locateObjective(int scriptIdx, int dataIdx, boolean checkOnly) {
        int cmdIdx;
        // The step to point at is the entry's repeated step when word 3 is set. Otherwise the loop
        // keeps the last wait command of the entry, which is not necessarily the current one. The
        // entry needs one or the other, because a negative index is used as it is.
        if ((cmdIdx = GameState.scriptData[scriptIdx][dataIdx][3]) < 0) {
            for (int i = 0; i < GameState.compiledCommands[scriptIdx][dataIdx].length; i++) {
                if (GameState.compiledCommands[scriptIdx][dataIdx][i][0] == 1000) {
                    cmdIdx = i;
                }
            }
        }
        int[] cmd = GameState.compiledCommands[scriptIdx][dataIdx][cmdIdx];
        int opcode = cmd[1];
        // Off level 0 only waits 23 and 28 get past this check, and the switch below has no case
        // for either, so they also reach the final false.
        if (GameState.currentLevel != 0 && opcode != 28 && opcode != 23) {
            return false;
        }
        // With checkOnly each case still decides true or false the same way. It only skips closing
        // item 47, releasing the current object and moving the view.
        switch (opcode) {
            // Wait 1 always answers true. It locates the cell for kind cmd 2 and id cmd 3, then
            // opens the shop with selRow and selCol copied into the shop tab and entry.
            case 1:
                if (!checkOnly) {
                    GameFlow.setItemActive(47, false, false);
                    GameLogic.releaseCurrentObject();
                    MapController.locateCell(cmd[2], cmd[3]);
                    GameState.shopTab = GameState.selRow;
                    GameState.shopEntry = GameState.selCol;
                    MapController.openShop(0);
                }
                return true;
            case 5:
            case 13:
            case 17:
            case 20:
            case 22:
            case 24:
            case 26: {
                // These waits take type and id from the command or use fixed values. Waits 5, 20
                // and 22 use cmd 2 and cmd 3, 13 and 24 use kind 39, 17 uses kind 41, and 26 uses
                // kind 42 with the -2 id. Only 20, 22, 24 and 26 set select, so the others just
                // report a found object.
                int type = -1;
                int id = -1;
                boolean select = false;
                switch (opcode) {
                    case 5:
                        type = cmd[2];
                        id = cmd[3];
                        break;
                    case 7:
                        type = 40;
                        id = cmd[2];
                        break;
                    case 12:
                        type = 39;
                        id = cmd[2];
                        select = true;
                        break;
                    case 13:
                        type = 39;
                        id = cmd[2];
                        break;
                    case 17:
                        type = 41;
                        id = cmd[2];
                        break;
                    case 20:
                        type = cmd[2];
                        id = cmd[3];
                        select = true;
                        break;
                    case 22:
                        type = cmd[2];
                        id = cmd[3];
                        select = true;
                        break;
                    case 24:
                        type = 39;
                        id = cmd[2];
                        select = true;
                        break;
                    case 26:
                        type = 42;
                        id = -2;
                        select = true;
                        break;
                    case 27:
                        type = 39;
                        id = -2;
                        select = true;
                        break;
                    default:
                        break;
                }
                GameObject object = GameObject.findObject(type, id, 0);
                // A found object gives true even when nothing is selected; no object falls through
                // to false.
                if (object != null) {
                    if (!checkOnly && select) {
                        GameFlow.setItemActive(47, false, false);
                        GameLogic.releaseCurrentObject();
                        object.dispatchAction(false);
                    }
                    return true;
                }
                break;
            }
            // Wait 7 always answers true. An object of kind 40 with a total of at least 2 centres
            // the camera at its x plus half its width in 32-unit cells: posX 100 and width 3 give
            // 100 + 48 = 148. Otherwise the shop opens at that entry.
            case 7: {
                GameObject object = GameObject.findObject(40, cmd[2], 0);
                if (!checkOnly) {
                    GameFlow.setItemActive(47, false, false);
                    GameLogic.releaseCurrentObject();
                    if (object != null && object.getTotal() >= 2) {
                        GameState.centerCamera(object.posX + 32 * object.width / 2, object.posY);
                    } else {
                        MapController.locateCell(40, cmd[2]);
                        GameState.shopTab = GameState.selRow;
                        GameState.shopEntry = GameState.selCol;
                        MapController.openShop(0);
                    }
                }
                return true;
            }
            // Same pattern for kind 39, except that a found object with a total of 2 or more
            // activates item 31 instead of moving the camera.
            case 8:
            case 12:
            case 16:
            case 27: {
                GameObject object = GameObject.findObject(39, cmd[2], 0);
                if (!checkOnly) {
                    GameFlow.setItemActive(47, false, false);
                    GameLogic.releaseCurrentObject();
                    if (object != null && object.getTotal() >= 2) {
                        GameFlow.setItemActive(31, true, true);
                    } else {
                        MapController.locateCell(39, cmd[2]);
                        GameState.shopTab = GameState.selRow;
                        GameState.shopEntry = GameState.selCol;
                        MapController.openShop(0);
                    }
                }
                return true;
            }
            // Wait 18 always answers true and opens the shop on tab 4.
            case 18:
                if (!checkOnly) {
                    GameFlow.setItemActive(47, false, false);
                    GameLogic.releaseCurrentObject();
                    GameState.shopTab = 4;
                    MapController.openShop(0);
                }
                return true;
            // With checkOnly the answer is only whether any kind 39 object exists. Otherwise the
            // loop calls findActorByStat until it returns null and keeps the lowest rank below 2.
            // Ranks 3, 1, 0 select the third object. If no object ranks below 2, the first one
            // found becomes current.
            case 19: {
                GameObject object = GameObject.findObject(39, -2, 0);
                if (checkOnly) {
                    return object != null;
                }
                GameFlow.setItemActive(47, false, false);
                GameLogic.releaseCurrentObject();
                GameObject best = object;
                int lowest = 2;
                for (; object != null; object = GameObject.findActorByStat(39, -2, 0)) {
                    int priority;
                    if ((priority = object.getRank()) < lowest) {
                        best = object;
                        lowest = priority;
                    }
                }
                GameObject.setCurrent(best);
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Runs every active script's entries in one call. Immediate commands run in order and each one
     * advances its entry, while a wait stops the entry until dispatchEvent moves its index. An
     * entry that runs past its last command is marked done. When all entries of a script are done,
     * the script is retired, waiting scripts fill the freed slots, event 11 is sent and the end
     * actions apply.
     */
    static void runActiveScripts() {
        int scriptIdx = 0;
        // scriptIdx only moves on when the current script stays active. A retired script is
        // removed by shifting the list left, so the next script lands at the same index.
        while (scriptIdx < GameState.activeCount) {
            int scriptSlot = GameState.activeScripts[scriptIdx];
            boolean allDone = false;
            for (int dataIdx = 0; dataIdx < GameState.scriptData[scriptSlot].length; dataIdx++) {
                // Entry word 0 is 1 for a finished entry, and such an entry is skipped for the
                // rest of the script's run.
                if (GameState.scriptData[scriptSlot][dataIdx][0] != 1) {
                    boolean entryRunning = true;
                    // When entry word 9 is 1, waits pass at once and text commands 0 and 16 are
                    // skipped. activateScript clears this word to 0.
                    boolean flagged = GameState.scriptData[scriptSlot][dataIdx][9] == 1;
                    // Commands of this entry keep running in the same call until a wait stops them
                    // or the entry ends, so a chain of immediate commands completes at once.
                    while (entryRunning) {
                        short cmdIdx = GameState.scriptData[scriptSlot][dataIdx][1];
                        if (cmdIdx >= GameState.compiledCommands[scriptSlot][dataIdx].length) {
                            GameState.scriptData[scriptSlot][dataIdx][0] = 1;
                            allDone = true;
                            // The script counts as done only when no entry still has word 0 equal
                            // to 0.
                            for (int j = 0; j < GameState.scriptData[scriptSlot].length; j++) {
                                if (GameState.scriptData[scriptSlot][j][0] == 0) {
                                    allDone = false;
                                    break;
                                }
                            }
                            if (allDone) {
                                int finishedSlot = GameState.activeScripts[scriptIdx];
                                // The finished script also leaves queue, and the entries after it
                                // shift one place left.
                                if (GameState.queueCount > 0) {
                                    for (int i = 0; i < GameState.queueCount; i++) {
                                        if (GameState.queue[i] == finishedSlot) {
                                            for (int j = i; j < 13; j++) {
                                                GameState.queue[j] = GameState.queue[j + 1];
                                            }
                                            GameState.queueCount--;
                                            break;
                                        }
                                    }
                                }
                                // Shifting keeps the active list dense, which the index loop at
                                // the bottom relies on.
                                for (int i = scriptIdx; i < GameState.activeCount - 1; i++) {
                                    GameState.activeScripts[i] = GameState.activeScripts[i + 1];
                                }
                                GameState.activeCount--;
                                // Word 1 marks the script finished and word 2 clears its active
                                // flag. dispatchEvent starts only scripts with both words at 0, so
                                // this script is not started again.
                                GameState.scriptStates[scriptSlot][1] = 1;
                                GameState.scriptStates[scriptSlot][2] = 0;
                                // A script with a nonzero state word 3 records progress code 8 and
                                // sets dirty flags 0 to 11.
                                if (GameState.scriptStates[scriptSlot][3] != 0) {
                                    GameFrame.recordProgress(8, -1);
                                    GameState.dirtyFlags[0] = true;
                                    GameState.dirtyFlags[4] = true;
                                    GameState.dirtyFlags[1] = true;
                                    GameState.dirtyFlags[2] = true;
                                    GameState.dirtyFlags[3] = true;
                                    GameState.dirtyFlags[5] = true;
                                    GameState.dirtyFlags[6] = true;
                                    GameState.dirtyFlags[7] = true;
                                    GameState.dirtyFlags[8] = true;
                                    GameState.dirtyFlags[9] = true;
                                    GameState.dirtyFlags[10] = true;
                                    GameState.dirtyFlags[11] = true;
                                }
                                // Progress code 7 is recorded whenever a retirement leaves every
                                // script's state word 1 set.
                                boolean allFlagged = true;
                                for (int i = 0; i < GameState.scriptStates.length; i++) {
                                    if (GameState.scriptStates[i][1] == 0) {
                                        allFlagged = false;
                                        break;
                                    }
                                }
                                if (allFlagged) {
                                    GameFrame.recordProgress(7, -1);
                                }
                                // start waiting scripts while there is room
                                while (GameState.activeCount < 5) {
                                    int nextScript;
                                    // The wait queue is first in, first out: the head is taken and
                                    // the rest shift left. The shift reads up to index 14, so the
                                    // array needs at least 15 slots.
                                    if (GameState.waitCount > 0) {
                                        int next = GameState.waitQueue[0];
                                        for (int i = 0; i < 14; i++) {
                                            GameState.waitQueue[i] = GameState.waitQueue[i + 1];
                                        }
                                        GameState.waitCount--;
                                        nextScript = next;
                                    } else {
                                        nextScript = -1;
                                    }
                                    if (nextScript < 0) {
                                        break;
                                    }
                                    // activeCount is below 5 at this call, so activateScript
                                    // starts the script rather than queueing it.
                                    activateScript(nextScript);
                                }
                                // Event 11 carries the finished script's id. No wait takes it (wait
                                // 11 is the popup action's, event 12); its dispatch starts the idle
                                // scripts whose start condition is this script finished.
                                dispatchEvent(11, GameState.scriptStates[scriptSlot][0], -1, -1);
                                // compileScripts gives every script an action row, even an empty
                                // one. A script with no actions therefore still pushes screen 11
                                // and refreshes the level.
                                if (GameState.scriptActions[scriptSlot] != null) {
                                    for (int i = 0; i < GameState.scriptActions[scriptSlot].length; i++) {
                                        int[] act = new int[3];
                                        // This unpacks the fields as type = bits 19 to 21, kind =
                                        // bits 11 to 18, value = bits 0 to 10.
                                        act[0] = (GameState.scriptActions[scriptSlot][i] & 4194303) >> 19;
                                        act[1] = (GameState.scriptActions[scriptSlot][i] & 524287) >> 11;
                                        act[2] = GameState.scriptActions[scriptSlot][i] & 2047;
                                        // Type 0 unlocks the entry named by kind and value, and
                                        // type 1 grants currency. Other types are ignored.
                                        switch (act[0]) {
                                            case 0:
                                                MapController.unlockEntry(act[1], act[2]);
                                                break;
                                            case 1:
                                                GameState.addCurrency(act[1], act[2], true);
                                                break;
                                        }
                                    }
                                    GameFlow.pushScreen(11, null, -1, true, scriptSlot);
                                    GameFlow.updateLevel(true);
                                }
                            } else {
                                // Other entries are still running, so only this entry's index is
                                // reset. Word 0 already marks the entry done, so it does not run
                                // again during this activation.
                                GameState.scriptData[scriptSlot][dataIdx][1] = 0;
                            }
                            // Dirty flag 2 is set for every finished entry, and the break leaves
                            // this entry's loop.
                            GameState.dirtyFlags[2] = true;
                            break;
                        }
                        int[] cmd = GameState.compiledCommands[scriptSlot][dataIdx][cmdIdx];
                        switch (cmd[0]) {
                            case 1000: {
                                // A flagged entry steps over every wait without checking it.
                                if (flagged) {
                                    GameState.scriptData[scriptSlot][dataIdx][1]++;
                                    break;
                                }
                                int waitOpcode = cmd[1];
                                // Waits 1, 12, 18, 21, 25, 26, 27, 30 and 31 may already be met
                                // when they are reached, so each gets one immediate check. Entry
                                // word 10 holds the last step checked, so the check runs once per
                                // step. activateScript sets word 10 to -1 so that step 0 is
                                // checked too. While a blocking script is active, word 10 is not
                                // updated, so the check is deferred.
                                if (!hasBlockingScript()
                                        && (waitOpcode == 12 || waitOpcode == 27 || waitOpcode == 21 || waitOpcode == 1
                                        || waitOpcode == 26 || waitOpcode == 30 || waitOpcode == 31 || waitOpcode == 18
                                        || waitOpcode == 25)
                                        && GameState.scriptData[scriptSlot][dataIdx][10] != cmdIdx) {
                                    // conditions that may already hold are checked right away
                                    short[] data = GameState.scriptData[scriptSlot][dataIdx];
                                    switch (cmd[1]) {
                                        case 1:
                                            // Only kind 40 objects for which isNurseryVariant is
                                            // false are checked, and the event carries the
                                            // command's own kind and id.
                                            if (cmd[2] == 40 && !GameObject.isNurseryVariant(cmd[3]) && GameObject.findObject(cmd[2], cmd[3], 0) != null) {
                                                dispatchEvent(1, cmd[2], cmd[3], -1);
                                            }
                                            break;
                                        case 12:
                                            // Counted waits store their target in entry word 5 and
                                            // send event 13. Its handler recounts and advances the
                                            // step once the count reaches the target. Wait 27
                                            // below does the same.
                                            data[5] = (short) cmd[3];
                                            dispatchEvent(13, cmd[2], -1, -1);
                                            break;
                                        case 18:
                                            if (GameState.mapData[0][0] >= cmd[2]) {
                                                dispatchEvent(19, cmd[2], -1, -1);
                                            }
                                            break;
                                        case 21: {
                                            int progressType;
                                            // Target kinds 38, 39 and 41 map to progress rows 2, 0
                                            // and 1; any other kind passes -1 to isRowComplete.
                                            switch (cmd[2]) {
                                                case 38:
                                                    progressType = 2;
                                                    break;
                                                case 39:
                                                    progressType = 0;
                                                    break;
                                                case 41:
                                                    progressType = 1;
                                                    break;
                                                default:
                                                    progressType = -1;
                                                    break;
                                            }
                                            if (GameFrame.isRowComplete(progressType, cmd[3])) {
                                                dispatchEvent(22, cmd[2], cmd[3], -1);
                                            }
                                            break;
                                        }
                                        case 26:
                                            if (GameFrame.countTrueFlags() >= cmd[2]) {
                                                dispatchEvent(27, cmd[2], -1, -1);
                                            }
                                            break;
                                        case 27:
                                            data[5] = (short) cmd[3];
                                            dispatchEvent(13, cmd[2], -1, -1);
                                            break;
                                        // The event carries the current fundGiven, and the handler
                                        // for event 31 compares it with cmd 2 again.
                                        case 30:
                                            if (GameState.fundGiven >= cmd[2]) {
                                                dispatchEvent(31, GameState.fundGiven, -1, -1);
                                            }
                                            break;
                                        case 31:
                                            if (isTimelineFinished()) {
                                                dispatchEvent(32, GameState.fundGiven, -1, -1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Recorded for every wait that passed the gate, including 25,
                                    // which has no case above.
                                    GameState.scriptData[scriptSlot][dataIdx][10] = cmdIdx;
                                }
                                // A wait always ends this call's run of the entry, even if the
                                // check just advanced it; the next step runs on a later call.
                                entryRunning = false;
                                break;
                            }
                            case 1001: {
                                // Internal codes come from mapCommandOpcode. Each case acts once,
                                // and the index moves on at the end of this block.
                                switch (cmd[1]) {
                                    case 0:
                                        if (!flagged) {
                                            // Text commands 0 and 16 are skipped for flagged
                                            // entries. Command 0 shows screen cmd 2 with text cmd
                                            // 3 and passes true as the last argument when cmd 4 is
                                            // 1.
                                            boolean completed = cmd[4] == 1;
                                            GameFlow.openScreen(cmd[2], GameState.getText(cmd[3], 0), -1, completed);
                                            TalentTreeUtil.setScreenActive(false);
                                            GameFlow.setTarget(-1, -1, false);
                                        }
                                        break;
                                    case 1:
                                        GameObject.activateUnit(cmd[2], cmd[3], GameState.currentLevel);
                                        break;
                                    case 2:
                                        TalentTreeUtil.setScreenActive(true);
                                        TalentTreeUtil.pointAtCell(3, cmd[2], cmd[3]);
                                        break;
                                    case 3: {
                                        // Commands 3 and 12 use the kind and id chosen at compile
                                        // time from the optional fields; if the object is missing
                                        // they do nothing.
                                        GameObject object = GameObject.findObject(cmd[2], cmd[3], GameState.currentLevel);
                                        if (object != null) {
                                            TalentTreeUtil.setScreenActive(true);
                                            object.storeCentrePoint();
                                            // The pointer follows the object through focus plus an
                                            // offset from the object's position to the centre
                                            // point read from pointBuffer after storeCentrePoint.
                                            int offsetX = GameObject.pointBuffer[0] - object.posX;
                                            int offsetY = GameObject.pointBuffer[1] - object.posY;
                                            GameState.focus = object;
                                            GameState.offsetX = offsetX;
                                            GameState.offsetY = offsetY;
                                            GameState.tutorialPointer.setAnimation(3, -1);
                                        }
                                        break;
                                    }
                                    case 4:
                                        TalentTreeUtil.setScreenActive(false);
                                        break;
                                    case 5: {
                                        GameFlow.setItemActive(1, false, false);
                                        GameFlow.setItemActive(2, false, false);
                                        boolean running = true;
                                        // popScreen is called until it returns false.
                                        while (running) {
                                            running = GameFlow.popScreen();
                                        }
                                        MapLayerUtils.setActiveFlag(2, 4, true);
                                        break;
                                    }
                                    case 6: {
                                        int itemId = cmd[2];
                                        boolean active = cmd[3] != 0;
                                        GameFlow.setItemFlags(GameFlow.findIndex(itemId), active, true, cmd[4]);
                                        break;
                                    }
                                    case 7:
                                        setItemsFrozen(GameFlow.findIndex(cmd[2]), cmd[3] != 0);
                                        break;
                                    case 8: {
                                        int locX = cmd[2];
                                        int locY = cmd[3];
                                        // Command 8 points at cells of kind cmd 4 unless cmd 4 is
                                        // -1. Before pointing it unfreezes every item through
                                        // setItemsFrozen(-1, false). cmd 5 equal to 1 requests the
                                        // smooth move in setTarget.
                                        boolean smooth = cmd[5] == 1;
                                        if (cmd[4] != -1) {
                                            TalentTreeUtil.setScreenActive(true);
                                            TalentTreeUtil.pointAtCell(cmd[4], locX, locY);
                                            setItemsFrozen(-1, false);
                                            GameLoader.refresh();
                                        }
                                        GameFlow.setTarget(locX, locY, smooth);
                                        break;
                                    }
                                    case 10:
                                        GameState.activeEvent = cmd[2];
                                        break;
                                    case 11:
                                        GameState.addCurrency(cmd[2], cmd[3], true);
                                        break;
                                    case 12: {
                                        GameObject object = GameObject.findObject(cmd[2], cmd[3], GameState.currentLevel);
                                        if (object != null) {
                                            GameState.centerCamera(object.posX + ((32 * object.width) / 2), object.posY + 15);
                                        }
                                        break;
                                    }
                                    case 13: {
                                        // cmd 2 is a bit mask applied to tickFlags: cmd 3 equal to
                                        // 1 sets those bits, and any other value clears them. Bit
                                        // 4 also sets cameraMode to 0 when set and 2 when cleared.
                                        // For example, cmd 2 = 5 with set ORs 5 into tickFlags and
                                        // gives cameraMode 0.
                                        boolean set = cmd[3] == 1;
                                        if (set) {
                                            GameState.tickFlags |= cmd[2];
                                        } else {
                                            GameState.tickFlags &= ~cmd[2];
                                        }
                                        if ((cmd[2] & 4) != 0) {
                                            if (set) {
                                                GameState.cameraMode = 0;
                                            } else {
                                                GameState.cameraMode = 2;
                                            }
                                        }
                                        GameState.dirtyFlags[4] = true;
                                        break;
                                    }
                                    case 15: {
                                        int slot = cmd[2];
                                        int index = cmd[3];
                                        boolean completed = cmd[5] == 1;
                                        // Command 15 turns a slot into a kind through
                                        // placeable_popup_OkButtonIndices and a slot and index
                                        // into an id through findSlot. It then points and targets
                                        // the same way as command 8.
                                        int type = GameObject.placeable_popup_OkButtonIndices[slot];
                                        int id = GameObject.findSlot(slot, index);
                                        if (cmd[4] != -1) {
                                            TalentTreeUtil.setScreenActive(true);
                                            TalentTreeUtil.pointAtCell(cmd[4], type, id);
                                            setItemsFrozen(-1, false);
                                        }
                                        GameFlow.setTarget(type, id, completed);
                                        break;
                                    }
                                    case 16:
                                        if (!flagged) {
                                            int textId = cmd[2];
                                            int side = cmd[3];
                                            GameFlow.setItemActive(37, true, true);
                                            // Side 0 enables parts 0 and 2 of item 63 and puts the
                                            // label on part 2. Any other side uses parts 1 and 3
                                            // and sets flipped. The label placement follows
                                            // flipped, which was set just above.
                                            if (side == 0) {
                                                MapLayerUtils.setEnabledFlag(63, 0, true);
                                                MapLayerUtils.setEnabledFlag(63, 2, true);
                                                MapLayerUtils.setEnabledFlag(63, 1, false);
                                                MapLayerUtils.setEnabledFlag(63, 3, false);
                                                GameState.flipped = false;
                                            } else {
                                                MapLayerUtils.setEnabledFlag(63, 0, false);
                                                MapLayerUtils.setEnabledFlag(63, 2, false);
                                                MapLayerUtils.setEnabledFlag(63, 1, true);
                                                MapLayerUtils.setEnabledFlag(63, 3, true);
                                                GameState.flipped = true;
                                            }
                                            if (GameState.flipped) {
                                                MapInputHandler.setLabel(63, 3, GameState.getText(textId, 0));
                                            } else {
                                                MapInputHandler.setLabel(63, 2, GameState.getText(textId, 0));
                                            }
                                            TalentTreeUtil.setScreenActive(false);
                                            GameFlow.setTarget(-1, -1, false);
                                        }
                                        break;
                                    case 17:
                                        GameFlow.setItemActive(37, false, false);
                                        break;
                                    case 18: {
                                        int row = cmd[2];
                                        int col = cmd[3];
                                        // The camera centres 16 units right of the position read
                                        // from screenX and screenY after toScreen.
                                        GameState.toScreen(GameState.currentLevel, row, col);
                                        GameState.centerCamera(GameState.screenX + 16, GameState.screenY);
                                        break;
                                    }
                                    case 19:
                                        GameObject.activateUnitAt(cmd[2], cmd[3], GameState.currentLevel);
                                        break;
                                    default:
                                        break;
                                }
                                // Every immediate command, known or not, moves the index on by
                                // one, so a code with no case, such as 14, just passes.
                                GameState.scriptData[scriptSlot][dataIdx][1]++;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
            if (!allDone) {
                scriptIdx++;
            } else {
                // The retired script's command table is released; its entries and state remain.
                GameState.compiledCommands[scriptSlot] = null;
            }
        }
    }

    /**
     * Maps condition opcodes 235 to 241 to codes 0 to 6 in order, the codes dispatchEvent checks
     * when starting idle scripts. Any other opcode gives -1, which matches no case there.
     */
    private static int mapConditionOpcode(int opcode) {
        switch (opcode) {
            case 235:
                return 0;
            case 236:
                return 1;
            case 237:
                return 2;
            case 238:
                return 3;
            case 239:
                return 4;
            case 240:
                return 5;
            case 241:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * The grid is square: levelData[currentLevel][1] is both its width and its height, and cells
     * are stored row by row at x + size × y. For size 10, (2, 3) reads cell 32 and (10, 3) gives
     * -1.
     */
    public static int getCellValue(int x, int y) {
        // The ternary yields 0 for any coordinate outside 0 to size - 1, and that leads to the -1
        // result.
        if ((x < 0 || x >= GameState.levelData[GameState.currentLevel][1] || y < 0 || y >= GameState.levelData[GameState.currentLevel][1] ? (char) 0 : (char) 1) == 0) {
            return -1;
        }
        return GameState.cellValues[x + (GameState.levelData[GameState.currentLevel][1] * y)];
    }

    /**
     * True once every timeline row has been applied. An empty timeline counts as finished from the
     * start.
     */
    public static boolean isTimelineFinished() {
        return GameState.fundRowsDone >= GameState.fundTimeline.length;
    }

    /**
     * Counts active scripts whose state word 4 is 1, that is, whose word 3 was not 1 at compile
     * time. Returns 0 when the state table is absent.
     */
    static int countFlaggedScripts() {
        int count = 0;
        if (GameState.scriptStates == null) {
            return 0;
        }
        for (int i = 0; i < GameState.activeCount; i++) {
            if (GameState.scriptStates[GameState.activeScripts[i]][4] == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only value 0 counts as empty. Out-of-range coordinates give -1 and so are never empty.
     */
    public static boolean isCellEmpty(int x, int y) {
        switch (getCellValue(x, y)) {
            case 0:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores the event as the selected quest, then shows item 28 and hides item 36.
     */
    static void openQuest(int event) {
        GameState.selectedQuest = event;
        GameFlow.setItemActive(28, true, true);
        GameFlow.setItemActive(36, false, false);
    }

    /**
     * The index is not checked here, so callers must pass in-range coordinates. It uses the same
     * row-by-row layout as getCellValue. The cell's edge bits are cleared and stay 0 until
     * computeCellEdges runs again.
     */
    public static void setCellValue(int x, int y, byte value) {
        GameState.cellValues[x + (GameState.levelData[GameState.currentLevel][1] * y)] = value;
        GameState.cellEdges[x + (GameState.levelData[GameState.currentLevel][1] * y)] = 0;
    }

    /**
     * Moves an entry past its current wait. Waits 12 and 27 keep their own count in word 6 and
     * reach this only once the count meets the target, so they step at once.
     */
    private static boolean advanceScriptStep(int scriptIdx, int dataIdx) {
        short[] data = GameState.scriptData[scriptIdx][dataIdx];
        int cmdIdx = data[1];
        int opcode;
        // a repeated step only moves on after its repeat count is reached
        if (data[3] == cmdIdx && (opcode = GameState.compiledCommands[scriptIdx][dataIdx][cmdIdx][1]) != 12 && opcode != 27) {
            // For the repeated step, each match adds one to word 6, and the index moves once word
            // 6 reaches word 5: with word 5 at 3, the third match steps on. Word 6 is not reset
            // here.
            data[6] = (short) (data[6] + 1);
            if (data[6] >= data[5]) {
                data[1] = (short) (data[1] + 1);
            }
        } else {
            data[1] = (short) (data[1] + 1);
        }
        // Always sets dirty flag 2 and returns true.
        GameState.dirtyFlags[2] = true;
        return true;
    }

    /**
     * True when any active script has state word 3 equal to 1, and false when there is no state
     * table. While this holds, runActiveScripts defers its immediate wait checks and
     * activateScript does not compile.
     */
    static boolean hasBlockingScript() {
        boolean hasBlocking = false;
        if (GameState.scriptStates == null) {
            return false;
        }
        int i = 0;
        while (true) {
            if (i >= GameState.activeCount) {
                break;
            } else if (GameState.scriptStates[GameState.activeScripts[i]][3] == 1) {
                hasBlocking = true;
                break;
            } else {
                i++;
            }
        }
        return hasBlocking;
    }

    /**
     * An eventCount of -1 marks that no queue exists, as opposed to 0 for an empty allocated
     * queue.
     */
    public static void clearEventQueue() {
        GameState.eventQueue = null;
        GameState.eventCount = -1;
    }

    /**
     * Allocates a fresh queue of 1200 ints with nothing queued; any earlier contents are dropped.
     */
    public static void allocateEventQueue() {
        GameState.eventQueue = new int[1200];
        GameState.eventCount = 0;
    }

    // Low byte: sides bordering another value (1 top, 2 right, 4 bottom, 8 left); next byte: such corners.
    public static void computeCellEdges() {
        // Cells with value -1 are skipped and keep their old edge and done marks. A side counts as
        // an edge when the neighbour differs or lies off the grid. A cell whose top and right
        // neighbours match but whose top-right neighbour differs gets corner bit 1, which is
        // stored as 256.
        for (int x = 0; x < GameState.levelData[GameState.currentLevel][1]; x++) {
            for (int y = 0; y < GameState.levelData[GameState.currentLevel][1]; y++) {
                byte flags = 0;
                byte value = GameState.cellValues[x + (GameState.levelData[GameState.currentLevel][1] * y)];
                boolean topEdge = false;
                boolean rightEdge = false;
                boolean bottomEdge = false;
                boolean leftEdge = false;
                if (value != -1) {
                    if (y < 1 || GameState.cellValues[x + (GameState.levelData[GameState.currentLevel][1] * (y - 1))] != value) {
                        flags = 1;
                        topEdge = true;
                    }
                    if (x >= GameState.levelData[GameState.currentLevel][1] - 1 || GameState.cellValues[x + 1 + (GameState.levelData[GameState.currentLevel][1] * y)] != value) {
                        flags += 2;
                        rightEdge = true;
                    }
                    if (y >= GameState.levelData[GameState.currentLevel][1] - 1 || GameState.cellValues[x + (GameState.levelData[GameState.currentLevel][1] * (y + 1))] != value) {
                        flags += 4;
                        bottomEdge = true;
                    }
                    if (x < 1 || GameState.cellValues[(x - 1) + (GameState.levelData[GameState.currentLevel][1] * y)] != value) {
                        flags += 8;
                        leftEdge = true;
                    }
                    GameState.cellEdges[x + (GameState.levelData[GameState.currentLevel][1] * y)] = flags;
                    int diagonalFlags = 0;
                    // A corner is checked only when neither side next to it is an edge. That also
                    // proves both neighbours exist, so the diagonal index stays inside the grid.
                    if (!topEdge && !rightEdge && GameState.cellValues[x + 1 + (GameState.levelData[GameState.currentLevel][1] * (y - 1))] != value) {
                        diagonalFlags++;
                    }
                    if (!bottomEdge && !rightEdge && GameState.cellValues[x + 1 + (GameState.levelData[GameState.currentLevel][1] * (y + 1))] != value) {
                        diagonalFlags += 2;
                    }
                    if (!bottomEdge && !leftEdge && GameState.cellValues[(x - 1) + (GameState.levelData[GameState.currentLevel][1] * (y + 1))] != value) {
                        diagonalFlags += 4;
                    }
                    if (!topEdge && !leftEdge && GameState.cellValues[(x - 1) + (GameState.levelData[GameState.currentLevel][1] * (y - 1))] != value) {
                        diagonalFlags += 8;
                    }
                    GameState.cellEdges[x + (GameState.levelData[GameState.currentLevel][1] * y)] |= diagonalFlags << 8;
                    // cellDone marks each cell that was given edges in this pass.
                    GameState.cellDone[x + (GameState.levelData[GameState.currentLevel][1] * y)] = 1;
                }
            }
        }
    }

    /**
     * Action opcode 245 becomes type 0, which unlocks an entry, and 246 becomes type 1, which adds
     * currency. The type fills the top field of the packed action.
     */
    private static int mapActionOpcode(int opcode) {
        switch (opcode) {
            case 245:
                return 0;
            case 246:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Maps immediate command opcodes to the codes that runActiveScripts switches on. 160 and 161
     * give 0 and 1, 163 to 168 give opcode minus 160, and 169 to 178 give opcode minus 159, so 170
     * gives 11. Opcode 162 and all others give -1.
     */
    private static int mapCommandOpcode(int opcode) {
        switch (opcode) {
            case 160:
                return 0;
            case 161:
                return 1;
            case 163:
                return 3;
            case 164:
                return 4;
            case 165:
                return 5;
            case 166:
                return 6;
            case 167:
                return 7;
            case 168:
                return 8;
            case 169:
                return 10;
            case 170:
                return 11;
            case 171:
                return 12;
            case 172:
                return 13;
            case 173:
                return 14;
            case 174:
                return 15;
            case 175:
                return 16;
            case 176:
                return 17;
            case 177:
                return 18;
            case 178:
                return 19;
            default:
                return -1;
        }
    }

    /**
     * Sends one event to every active script, then looks for idle scripts to start. Only an entry
     * that is not done, has its index in range and is sitting on a wait can react, and a match
     * advances it through advanceScriptStep. Events 0 to 4 and 7 to 10 match waits of the same
     * code, and 5 and 6 match waits 6 and 5. From 12 on, each event matches the wait one below it,
     * and 13 also matches 27.
     */
    static void dispatchEvent(int event, int arg1, int arg2, int arg3) {
        for (int scriptIdx = 0; scriptIdx < GameState.activeCount; scriptIdx++) {
            int scriptSlot = GameState.activeScripts[scriptIdx];
            for (int dataIdx = 0; dataIdx < GameState.scriptData[scriptSlot].length; dataIdx++) {
                // Only the current step of each entry is matched, so an event that arrives before
                // its wait is reached is not kept.
                if (GameState.scriptData[scriptSlot][dataIdx][0] != 1 && GameState.scriptData[scriptSlot][dataIdx][1] < GameState.compiledCommands[scriptSlot][dataIdx].length) {
                    int cmdIdx = GameState.scriptData[scriptSlot][dataIdx][1];
                    int[] cmd = GameState.compiledCommands[scriptSlot][dataIdx][cmdIdx];
                    int opcode = cmd[1];
                    short[] data = GameState.scriptData[scriptSlot][dataIdx];
                    if (cmd[0] == 1000) {
                        switch (event) {
                            case 0:
                                if (opcode == 0 && arg1 == cmd[2] && arg2 == cmd[3]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 1:
                                if (opcode == 1 && arg1 == cmd[2] && (arg2 == cmd[3] || cmd[3] == -2)) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 2:
                                if (opcode == 2 && arg1 == cmd[2] && arg2 == cmd[3]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 3:
                                if (opcode == 3 && arg1 == cmd[2] && arg2 == cmd[3]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                    GameFlow.setTarget(-1, -1, false);
                                }
                                break;
                            case 4:
                                // Wait 4 only passes once no screens are queued. The target is
                                // cleared only while a blocking script is active.
                                if (opcode == 4 && !GameFlow.hasQueuedScreens()) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                    if (hasBlockingScript()) {
                                        GameFlow.setTarget(-1, -1, false);
                                    }
                                }
                                break;
                            case 5:
                                if (opcode == 6) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 6:
                                // Event 6 needs an exact third argument, while kind and id may be
                                // -2 wildcards in the command.
                                if (opcode == 5 && arg3 == cmd[4] && (arg2 == cmd[3] || cmd[3] == -2)
                                        && (arg1 == cmd[2] || cmd[2] == -2)) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 7:
                                if (opcode == 7 && arg1 == cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 8:
                                if (opcode == 8 && (arg1 == cmd[2] || cmd[2] == -2)) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 9:
                                if (opcode == 9 && GameState.levelIndex >= cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 10:
                                if (opcode == 10) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 12:
                                if (opcode == 11 && arg1 == cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 13:
                                if (opcode == 12) {
                                    GameObject object;
                                    // Counted wait 12 uses the strongest object of kind cmd 2, or
                                    // of any kind when cmd 2 is -2, and stores its total in word
                                    // 6. A total of 5 against a cmd 3 of 5 advances the step.
                                    if (cmd[2] != -2 && cmd[2] != arg1 || (object = GameObject.findStrongest(cmd[2], 0)) == null) {
                                        break;
                                    }
                                    int count = object.getTotal();
                                    data[6] = (short) count;
                                    if (count >= cmd[3]) {
                                        advanceScriptStep(scriptSlot, dataIdx);
                                    }
                                    break;
                                }
                                // Wait 27 sums the totals of all matching objects instead of
                                // taking the strongest one.
                                if (opcode == 27 && (cmd[2] == -2 || cmd[2] == arg1)) {
                                    int count = GameObject.sumTotals(cmd[2], 0);
                                    data[6] = (short) count;
                                    if (count >= cmd[3]) {
                                        advanceScriptStep(scriptSlot, dataIdx);
                                    }
                                }
                                break;
                            case 14:
                                if (opcode == 13 && (cmd[2] == -2 || cmd[2] == arg1)) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 15:
                                if (opcode == 14 && arg1 == cmd[2] && arg2 == cmd[3]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 16:
                                if (opcode == 15) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 17:
                                if (opcode == 16 && arg1 == cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 18:
                                if (opcode == 17 && arg1 == cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 19:
                                if (opcode == 18 && arg1 == cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 20:
                                if (opcode == 19 && arg1 == cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 21:
                                if (opcode == 20 && arg1 == cmd[2] && (arg2 == cmd[3] || cmd[3] == -2)) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 22:
                                if (opcode == 21 && arg1 == cmd[2] && arg2 == cmd[3]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 23:
                                if (opcode == 22 && arg1 == cmd[2] && (arg2 == cmd[3] || cmd[3] == -2)) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 24:
                                if (opcode == 23 && arg1 == cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 25:
                                if (opcode == 24 && (arg1 == cmd[2] || cmd[2] == -2)) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 26:
                                // Wait 25 matches its two values in either order: cmd values 3 and
                                // 7 accept arguments 7, 3 as well as 3, 7.
                                if (opcode == 25 && (arg1 == cmd[2] && arg2 == cmd[3] || arg1 == cmd[3] && arg2 == cmd[2])) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 27:
                                // Events 27 and 31 carry a value that must be at least cmd 2, so
                                // any larger value also satisfies the wait.
                                if (opcode == 26 && arg1 >= cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 29:
                                if (opcode == 28) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 30:
                                if (opcode == 29 && (cmd[2] == -2 || cmd[2] == arg1)) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 31:
                                if (opcode == 30 && arg1 >= cmd[2]) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            case 32:
                                if (opcode == 31) {
                                    advanceScriptStep(scriptSlot, dataIdx);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // start idle scripts whose conditions now all hold
        for (int scriptNo = 0; scriptNo < GameState.scriptCount; scriptNo++) {
            // A script is idle when it is neither finished (state word 1) nor active (state word
            // 2). A script in the wait queue is still idle, and activateScript will not queue it
            // twice.
            if (GameState.scriptStates[scriptNo][1] == 0 && GameState.scriptStates[scriptNo][2] == 0) {
                // Conditions are ANDed, and the loop stops at the first one that fails. A script
                // with no conditions leaves ok false and is never started here.
                boolean ok = false;
                for (int condIdx = 0; condIdx < GameState.scriptConditions[scriptNo].length; condIdx++) {
                    int conditionOpcode = GameState.scriptConditions[scriptNo][condIdx][0];
                    switch (conditionOpcode) {
                        case 0: {
                            int targetId = GameState.scriptConditions[scriptNo][condIdx][1];
                            boolean targetFinished = false;
                            // Condition 0 holds when any script with the given id has finished.
                            for (int i = 0; i < GameState.scriptCount; i++) {
                                if (GameState.scriptStates[i][0] == targetId && GameState.scriptStates[i][1] == 1) {
                                    targetFinished = true;
                                    break;
                                }
                            }
                            ok = targetFinished;
                            break;
                        }
                        case 1:
                            // Condition 1 compares levelIndex with the stored value minus one, so
                            // a value of 3 holds from levelIndex 2.
                            ok = GameState.levelIndex >= GameState.scriptConditions[scriptNo][condIdx][1] - 1;
                            break;
                        case 2:
                            // Conditions 2, 4 and 5 depend on the event being dispatched right now
                            // (20, 21 and 28), so they hold only during that call.
                            ok = event == 20 && arg1 == GameState.scriptConditions[scriptNo][condIdx][1];
                            break;
                        case 3: {
                            GameObject object = GameObject.findObject(GameState.scriptConditions[scriptNo][condIdx][1], GameState.scriptConditions[scriptNo][condIdx][2], 0);
                            ok = object != null;
                            if (object != null && object.kind == 40) {
                                ok = true;
                            }
                            break;
                        }
                        case 4:
                            ok = event == 21 && arg1 == GameState.scriptConditions[scriptNo][condIdx][1] && arg2 == GameState.scriptConditions[scriptNo][condIdx][2];
                            break;
                        case 5:
                            ok = event == 28 && arg1 == GameState.scriptConditions[scriptNo][condIdx][1];
                            break;
                        case 6:
                            ok = MapController.isEntryUnlocked(GameState.scriptConditions[scriptNo][condIdx][1], GameState.scriptConditions[scriptNo][condIdx][2]);
                            break;
                        default:
                            break;
                    }
                    if (!ok) {
                        break;
                    }
                }
                if (ok) {
                    // A started script joins the active list or the wait queue within this same
                    // loop.
                    activateScript(scriptNo);
                }
            }
        }
    }

    /**
     * Starts the script when fewer than five are active; otherwise appends it to the wait queue
     * unless it is already there. runActiveScripts takes queued scripts in order as slots free up.
     */
    static void activateScript(int scriptIdx) {
        if (GameState.activeCount >= 5) {
            boolean found = false;
            int i = 0;
            while (true) {
                if (i >= GameState.waitCount) {
                    break;
                } else if (GameState.waitQueue[i] == scriptIdx) {
                    found = true;
                    break;
                } else {
                    i++;
                }
            }
            if (!found) {
                int[] waitQueue = GameState.waitQueue;
                int tail = GameState.waitCount;
                GameState.waitCount = tail + 1;
                waitQueue[tail] = scriptIdx;
            }
        } else {
            GameState.scriptsDirty = true;
            // Starting a script with a nonzero state word 3 disables input and shows item 34 when
            // event flag 34 is set. Any other start runs the single rebuild of entries and
            // commands, but only the first time and only while no blocking script is active.
            // compiled is set before the call, so the rebuild keeps states, conditions and
            // actions.
            if (GameState.scriptStates[scriptIdx][3] != 0) {
                if (GameState.eventFlags[34]) {
                    GameState.inputEnabled = false;
                    GameFlow.setItemActive(34, true, true);
                }
            } else if (!hasBlockingScript() && !GameState.compiled) {
                GameState.compiled = true;
                compileScripts();
            }
            GameState.activeScripts[GameState.activeCount] = scriptIdx;
            GameState.scriptStates[scriptIdx][2] = 1;
            // Every entry restarts at command 0, not done and not flagged. Word 10 becomes -1 so
            // that the first wait gets its immediate check even at index 0.
            for (int j = 0; j < GameState.scriptData[scriptIdx].length; j++) {
                GameState.scriptData[scriptIdx][j][1] = 0;
                GameState.scriptData[scriptIdx][j][0] = 0;
                GameState.scriptData[scriptIdx][j][9] = 0;
                GameState.scriptData[scriptIdx][j][10] = -1;
            }
            GameState.activeCount++;
            GameState.dirtyFlags[2] = true;
        }
    }

    /**
     * Command 7 freezes or unfreezes one item. Commands 8 and 15 pass -1 to unfreeze every item
     * before pointing.
     */
    static void setItemsFrozen(int id, boolean frozen) {
        // An id of 0 or below applies the setting to every item. Items 1 and 2 always end up
        // unfrozen.
        if (id > 0) {
            GameFlow.setFrozen(id, frozen);
        } else {
            for (int i = 0; i < GameState.itemCount; i++) {
                GameFlow.setFrozen(i, frozen);
            }
        }
        GameFlow.setFrozen(1, false);
        GameFlow.setFrozen(2, false);
    }

    /**
     * Releases the renderer and clears the field, so a second call does nothing.
     */
    public static void disposeRenderer() {
        if (GameState.renderer != null) {
            GameState.renderer.release();
            GameState.renderer = null;
        }
    }
}
