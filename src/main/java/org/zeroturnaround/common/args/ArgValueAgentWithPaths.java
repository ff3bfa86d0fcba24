package org.zeroturnaround.common.args;

import java.io.File;

import org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.args.parser.ArgsParser;

/**
 * Value storing -agentlib/-agentpath details together with a list of additional paths.
 * <p>
 * The constructor for this value holds two main values : Path to the agent file and list of paths given after the agent path.
 * E.g. -agentpath:C:\Tools\jrebel64.dll=C:\Tools\jdk11.0\bin;C:\Tools\jdk8\bin
 * </p>
 */
class ArgValueAgentWithPaths extends ArgValue<Pair<String, String[]>> {

  private final static String OPTIONS_SEPARATOR = "=";
  private final static String pathSeparator = File.pathSeparator;

  /**
   * @param value - Agent path
   * @param dllWorkDirs - Additional paths given after the agent path
   */
  ArgValueAgentWithPaths(String value, String[] dllWorkDirs) {
    super(Pair.of(value, dllWorkDirs));
  }

  /**
   * Joins the extra paths with the platform path separator after "=", e.g. "a.dll" with dirs
   * {"x","y"} on Windows gives "a.dll=x;y". With no dirs, "=" is omitted.
   */
  @Override
  public String asString(ArgFormatter formatter){
    StringBuilder buf = new StringBuilder();
    buf.append(formatter.formatPath(value.getLeft()));
    if (value.getRight().length > 0){
      buf.append(OPTIONS_SEPARATOR);
      boolean first = true;
      for (String dir: value.getRight()){
        if (!first) buf.append(pathSeparator);
        else first = false;
        buf.append(formatter.formatPath(dir));
      }
    }
    return buf.toString();
  }

  @Override
  public ArgValue<Pair<String, String[]>> fromString(String value) {
    // The limit of 2 splits only at the first "=", so later "=" characters stay part of the path
    // list.
    String[] agentStr = value.split(OPTIONS_SEPARATOR, 2);
    String agentPath = ArgsParser.unquote(agentStr[0]);

    if (agentStr.length == 2) {
      String[] paths = agentStr[1].split(pathSeparator);
      for (int i = 0; i < paths.length; i++) {
        paths[i] = ArgsParser.unquote(paths[i]);
      }
      return new ArgValueAgentWithPaths(agentPath, paths);
    } else {
      // No "=" means no extra paths; an empty array is used instead of null so asString can read
      // the length.
      return new ArgValueAgentWithPaths(agentPath, new String[0]);
    }
  }
}
