package nga.servlet.config;

import java.util.ArrayList;

/**
 * A class to hold and get configuration information at runtime (target[]).<br>
 *
 */
public class TargetInfoList extends ArrayList<TargetInfo> {
  private static final long serialVersionUID = 1L;
}
