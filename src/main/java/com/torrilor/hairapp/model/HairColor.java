/*
 * Parses one hair color record from a JSON object by splitting its COLOR_CODE string into letter
 * and non-letter tokens and reading them by position. The constructor calls splitColorCode first,
 * then fills the public fields in order: product type, base and end codes, level, coverage,
 * optional shade, and finally trailing code/value pairs for up to three tones, mixed colors and
 * quantities. mapTone turns single tone letters into tone names for those pairs. All of this runs
 * inside one try block, so a failure stops parsing at that point.
 */
package com.torrilor.hairapp.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import com.torrilor.hairapp.util.AppLog;

public class HairColor {

    /**
     * Raw COLOR_CODE value, kept as read from the JSON.
     */
    public String colorCode;
    /**
     * Tokens 1 and 2 joined; a trailing GN, GW or GR is rewritten with a 50- prefix.
     */
    public String baseCode;
    /**
     * Tokens 3 and 4 joined, rewritten like baseCode, then replaced by a display name when it
     * equals one of the CS codes.
     */
    public String endCode;
    /**
     * 0, 2, 3, 4 or 5, chosen from the first token; it stays 0 when that token matches none of the
     * letters.
     */
    public int type;
    public int shade;
    /**
     * Token 5 minus 2.
     */
    public int level;
    /**
     * 0 when token 6 is X, 1 otherwise.
     */
    public int coverage;
    public String primaryTone = null, secondaryTone = null, tertiaryTone = null;
    /**
     * Filled from M pairs; still null if parsing throws before the arrays are built.
     */
    public String[] mixedColors = null;
    /**
     * Q values minus 1, in the order they appear; built apart from mixedColors, so the two lengths
     * can differ.
     */
    public int[] quantities = null;




    /**
     * Each is the number after the matching tone letter minus 1; stays 0 when that tone slot is
     * never filled.
     */
    public int toneLevel1, toneLevel2, toneLevel3;
    /**
     * -1 unless the product letter is G (0) or H (1).
     */
    private int variant = -1;
    /**
     * Reads tokens by fixed position: 0 product letter, 1 and 2 base, 3 and 4 end, 5 level, 6
     * coverage flag, 7 optional shade, then code/value pairs. Traced on P5GN7N6X2A3M4Q2: type 0,
     * baseCode 50-5N, endCode 7N, level 4, coverage 0, shade 1, primaryTone 1N with toneLevel1 2,
     * mixedColors [GOLD], quantities [1].
     */
    public HairColor(JSONObject jsonObject) {
        try {
            ArrayList<String> mixedColors = new ArrayList<>();
            ArrayList<Integer> quantities = new ArrayList<>();

            colorCode = jsonObject.getString("COLOR_CODE");
            String[] objects = splitColorCode(colorCode);
            for (int i = 0; i < objects.length; i++) {
                AppLog.d("GG", "objects[" + i + "] : " + objects[i]);
            }
            String productType = objects[0];
            AppLog.d("GRE", "typeString: " + productType);
            // A letter outside this chain leaves type at 0, the same as P, and variant at -1.
            if (productType.equals("P")) {
                type = 0;
            } else if (productType.equals("D")) {
                type = 2;
            } else if (productType.equals("S")) {
                type = 3;
            } else if (productType.equals("G")) {
                type = 4;
                variant = 0;
            } else if (productType.equals("H")) {
                type = 4;
                variant = 1;
            } else if (productType.equals("C")) {
                type = 5;
            }

            baseCode = objects[1] + objects[2];
            endCode = objects[3] + objects[4];

            // The last two characters are taken to be the G suffix, so 5GN becomes 50-5N; only the
            // first matching suffix in the chain is rewritten.
            if (baseCode.contains("GN")) {
                baseCode = "50-" + baseCode.substring(0, baseCode.length() - 2) + "N";
            } else if (baseCode.contains("GW")) {
                baseCode = "50-" + baseCode.substring(0, baseCode.length() - 2) + "W";
            } else if (baseCode.contains("GR")) {
                baseCode = "50-" + baseCode.substring(0, baseCode.length() - 2) + "R";
            }

            if (endCode.contains("GN")) {
                endCode = "50-" + endCode.substring(0, endCode.length() - 2) + "N";
            } else if (endCode.contains("GW")) {
                endCode = "50-" + endCode.substring(0, endCode.length() - 2) + "W";
            } else if (endCode.contains("GR")) {
                endCode = "50-" + endCode.substring(0, endCode.length() - 2) + "R";
            }

            AppLog.d("FKF", "endCode : " + endCode);

            // Exact matches only: 17CS, from tokens 17 and CS, becomes its display name, and any
            // other value keeps its joined form.
            if (endCode.equals("17CS")) {
                endCode = "DANGEROUSLY RED";
            } else if (endCode.equals("14CS")) {
                endCode = "ORANGE YOU OBSESSED";
            } else if (endCode.equals("18CS")) {
                endCode = "MELLOW MY YELLOW";
            } else if (endCode.equals("PearlWhiteCS")) {
                endCode = "PEARL WHITE";
            } else if (endCode.equals("13CS")) {
                endCode = "GRASS ROOTS";
            } else if (endCode.equals("15CS")) {
                endCode = "OUT OF THE BLUE";
            } else if (endCode.equals("16CS")) {
                endCode = "VIVA VIOLET";
            } else if (endCode.equals("12CS")) {
                endCode = "SHADES OF GRAY";
            } else if (endCode.equals("23CS")) {
                endCode = "JUST PEACHY";
            } else if (endCode.equals("20CS")) {
                endCode = "LA LA LAVENDER";
            } else if (endCode.equals("26CS")) {
                endCode = "MINT TO BE";
            } else if (endCode.equals("22CS")) {
                endCode = "TOTALLY TEAL";
            } else if (endCode.equals("25CS")) {
                endCode = "YOUR FUCHSIA LOOKS BRIGHT";
            } else if (endCode.equals("19CS")) {
                endCode = "WILD WATERMELON";
            } else if (endCode.equals("21CS")) {
                endCode = "ROSE GOLD";
            } else if (endCode.equals("24CS")) {
                endCode = "SUB LIME";
            }


            // Token 5 must be numeric, or parseInt throws and every later field keeps its default.
            level = Integer.parseInt(objects[5]) - 2;

            coverage = 0;

            // The test is case-sensitive, so any other flag, lowercase x included, gives coverage
            // 1.
            if (objects[6].equals("X")) {
                coverage = 0;
            } else {
                coverage = 1;
            }
            int iPos = 0;

            iPos = 7;
            // The shade token is optional. Without a digit here, position 7 starts the pairs and
            // shade is 0; a code may also end at the coverage flag. "2" gives shade 1.
            if (objects.length > iPos && Character.isDigit(objects[iPos].charAt(0))) {
                shade = Integer.parseInt(objects[iPos]) - 1;
                iPos++;
            } else {
                shade = 0;
            }

            // Tokens after the shade come in pairs, a code then its number; each branch steps i
            // past the number so the loop's own increment lands on the next code. A code with no
            // number after it makes objects[i + 1] throw.
            if (objects.length > iPos) {
                for (int i = iPos; i < objects.length; i++) {
                    String code = objects[i];
                    if (code.startsWith("M")) {
                        // Only the first letter is checked, so any token starting with M is
                        // treated as a mixed color code.
                        int index = Integer.parseInt(objects[i + 1]);
                        // Indexes outside 1 to 11 add nothing, so mixedColors can end up shorter
                        // than the number of M pairs.
                        if (index == 1) {
                            mixedColors.add("Beige".toUpperCase());
                        } else if (index == 2) {
                            mixedColors.add("Blue-Ash".toUpperCase());
                        } else if (index == 3) {
                            mixedColors.add("Clear".toUpperCase());
                        } else if (index == 4) {
                            mixedColors.add("Gold".toUpperCase());
                        } else if (index == 5) {
                            mixedColors.add("Orange".toUpperCase());
                        } else if (index == 6) {
                            mixedColors.add("Red".toUpperCase());
                        } else if (index == 7) {
                            mixedColors.add("Blue".toUpperCase());
                        } else if (index == 8) {
                            mixedColors.add("Violet".toUpperCase());
                        } else if (index == 9) {
                            mixedColors.add("Black".toUpperCase());
                        } else if (index == 10) {
                            mixedColors.add("Darkest-Brown".toUpperCase());
                        } else if (index == 11) {
                            mixedColors.add("Medium-Brown".toUpperCase());
                        }
                        i += 1;

                    } else if (code.startsWith("Q")) {
                        quantities.add(Integer.parseInt(objects[i + 1]));
                        i += 1;
                    } else if (TextUtils.isEmpty(primaryTone)) {
                        this.primaryTone = mapTone(objects[i]);
                        this.toneLevel1 = Integer.parseInt(objects[i + 1]) - 1;
                        i += 1;
                    } else if (TextUtils.isEmpty(secondaryTone)) {
                        this.secondaryTone = mapTone(objects[i]);
                        this.toneLevel2 = Integer.parseInt(objects[i + 1]) - 1;
                        i += 1;
                    } else if (TextUtils.isEmpty(tertiaryTone)) {
                        this.tertiaryTone = mapTone(objects[i]);
                        this.toneLevel3 = Integer.parseInt(objects[i + 1]) - 1;
                        i += 1;
                    } else {
                        // all tones already set: skip this code/value pair
                        i += 1;
                    }
                }
            }

            // The lists become arrays only here, after the loop; an exception earlier leaves both
            // array fields null.
            this.mixedColors = mixedColors.toArray(new String[0]);
            this.quantities = new int[quantities.size()];
            for (int i = 0; i < quantities.size(); i++) this.quantities[i] = quantities.get(i) - 1;

        } catch (Exception e) {
            // The error is only printed: the object keeps whatever fields were set before the
            // throw, and ColorList still adds it.
            e.printStackTrace();
        }
    }

    /**
     * Maps a one-letter tone code A through K, ignoring case, to a tone name; any other input
     * gives null.
     */
    private String mapTone(String tone) {
        // Define a mapping for tone symbols
        if (tone.equalsIgnoreCase("A")) {
            return "1N";
        } else if (tone.equalsIgnoreCase("B")) {
            return "3N";
        } else if (tone.equalsIgnoreCase("C")) {
            return "5N";
        } else if (tone.equalsIgnoreCase("D")) {
            return "CLEAR";
        } else if (tone.equalsIgnoreCase("E")) {
            return "RED";
        } else if (tone.equalsIgnoreCase("F")) {
            return "GOLD";
        } else if (tone.equalsIgnoreCase("G")) {
            return "VIOLET";
        } else if (tone.equalsIgnoreCase("H")) {
            return "ASH";
        } else if (tone.equalsIgnoreCase("I")) {
            return "BEIGE";
        } else if (tone.equalsIgnoreCase("J")) {
            return "BLUE";
        } else if (tone.equalsIgnoreCase("K")) {
            return "ORANGE";
        }

        return null;
    }

    /**
     * Splits the code into alternating runs of letters and non-letters (digits or any other
     * character), so P5GN7N6X2 gives P, 5, GN, 7, N, 6, X, 2. isString records whether the current
     * run is letters, and a change of kind closes the run.
     */
    private String[] splitColorCode(String value) {
        ArrayList<String> objects = new ArrayList<>();
        String string = "";
        boolean isString = true;
        for (int i = 0; i < value.length(); i++) {
            Character character = value.charAt(i);
            if (Character.isAlphabetic(character)) {

                if (string.isEmpty()) {
                    string += character.toString();
                    isString = true;
                } else {
                    if (!isString) {
                        objects.add(string);
                        string = character.toString();
                        isString = true;
                    } else {
                        // Once six tokens exist, the letter run being built is token 6, the
                        // coverage flag; a second letter closes it and is stored alone as token 7,
                        // so XA yields X and A rather than XA, and the run restarts empty.
                        if (objects.size() == 6) {
                            objects.add(string);
                            string = "";
                            objects.add(character.toString());
                            isString = true;
                        } else {
                            string += character.toString();
                            isString = true;
                        }
                    }
                }

            } else {
                if (string.isEmpty()) {
                    string += character.toString();
                    isString = false;
                } else {
                    if (isString) {
                        objects.add(string);
                        string = character.toString();
                        isString = false;
                    } else {
                        string += character.toString();
                        isString = false;
                    }
                }
            }
        }
        // Flushes the last run, which the loop closes only on a change of kind; an empty code
        // gives an empty array, and the constructor then throws at objects[0].
        if (!string.isEmpty()) {
            objects.add(string);
        }

        return objects.toArray(new String[0]);
    }

    /**
     * Read-only access to variant, which has no public field.
     */
    public int getVariant() {
        return variant;
    }
}
