package com.cydevia.ooxml.wml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parsed form of a field instruction. For example, "SEQ Figure \* ARABIC" gives code "SEQ",
 * argument "Figure", and switch "\*" with value "ARABIC".
 */
public class FieldInstruction {

  public static final String FIELD_CODE_TOC = "TOC";

  public static final String FIELD_CODE_ASK = "ASK";

  public static final String FIELD_CODE_HYPERLINK = "HYPERLINK";

  public static final String FIELD_CODE_SEQ = "SEQ";

  private String code;

  private String argument;

  private Map<String, String> switches = new HashMap<String, String>();

  public String getCode() {
    return code;
  }

  public String getArgument() {
    return argument;
  }

  public String getSwitch(String switchName) {
    return switches.get(switchName);
  }

  /**
   * This is the live key set of the internal map.
   */
  public Set<String> getSwitchNames() {
    return switches.keySet();
  }

  /**
   * Parse field instruction and return result, null if input is empty
   */
  public static FieldInstruction parse(String instrText) {

    instrText = instrText != null ? instrText.trim() : instrText;

    if (instrText == null || instrText.isEmpty()) {
      return null;
    }

    String code = null;
    String args = null;

    // Only the first space separates the code from its arguments. Surrounding whitespace is
    // already trimmed, so a code is never empty.
    int idx = instrText.indexOf(" ");
    if (idx >= 0) {
      code = instrText.substring(0, idx);
      args = instrText.substring(idx + 1, instrText.length());
    } else {
      code = instrText;
      args = "";
    }

    FieldInstruction result = new FieldInstruction();
    result.code = code;

    result.argument = parseArgs(args.trim(), result.switches);

    return result;
  }

  /**
   * Parse arguments and return field argument, if there is any, and switches
   */
  private static String parseArgs(String args, Map<String, String> switches) {

    // Field instruction arguments are separated by spacebar character

    List<String> argsList = readArgs(args);

    // Read field argument, this must be the first argument in the instruction

    String fieldArg = null;

    // If the first token is a switch there is no field argument, and getArgument returns null.
    if (!argsList.isEmpty() && !isSwitch(argsList.get(0))) {
      fieldArg = argsList.remove(0);
    }

    // Read switches, they always start with "\" and may have single argument locating on the right

    for (int i = 0; i < argsList.size(); i++) {
      String arg = argsList.get(i);
      if (isSwitch(arg)) {

        String switchName = arg;
        String switchArg = null;

        // A switch takes the next token as its value only when that token is not itself a switch.
        // So "\h \z" stores both with null values. A repeated switch keeps its last value, and
        // stray tokens after the argument are dropped.
        if (i + 1 < argsList.size() && !isSwitch(argsList.get(i + 1))) {
          switchArg = argsList.get(i + 1);
          i++;
        }

        switches.put(switchName, switchArg);
      }
    }

    return fieldArg;
  }

  private static boolean isSwitch(String arg) {
    return arg.startsWith("\\");
  }

  /**
   * Read arguments from instruction.
   * <br/><br/>
   *
   * Single argument cannot contain spacebar therefore, if there is a quote detected at the beginning, then contents between two quotes will be returned as
   * one argument. If no closing quote is detected, then all content until the end will be returned as one argument.
   */
  private static List<String> readArgs(String args) {

    List<String> argsList = new ArrayList<String>();

    StringBuilder s = new StringBuilder(args);

    String arg;
    while ((arg = readNextArg(s)) != null) {
      argsList.add(arg);
    }

    return argsList;
  }

  private static String readNextArg(StringBuilder s) {

    // Only space characters separate tokens; tabs stay inside a token.
    while (s.length() > 0 && s.charAt(0) == ' ') {
      s.deleteCharAt(0);
    }

    if (s.length() == 0) {
      return null;
    }

    String input = s.toString();
    String arg;

    // Surrounding quotes are stripped and a backslash does not escape a quote, so the next quote
    // always ends the token. A pair of quotes with nothing between them yields an empty-string
    // token.
    if (input.startsWith("\"")) {
      int idx = input.indexOf("\"", 1);
      if (idx >= 0) {
        arg = input.substring(1, idx);
        s.delete(0, idx + 1);
      } else {
        arg = input.substring(1, s.length());
        s.delete(0, s.length());
      }
    } else {
      int idx = input.indexOf(" ");
      if (idx >= 0) {
        arg = input.substring(0, idx);
        s.delete(0, idx + 1);
      } else {
        arg = input.substring(0, s.length());
        s.delete(0, s.length());
      }
    }

    return arg;
  }

}
