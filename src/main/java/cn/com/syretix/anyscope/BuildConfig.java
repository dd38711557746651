package cn.com.syretix.anyscope;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.com.syretix.Fttscope";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "all32";
  public static final int VERSION_CODE = 19112101;
  public static final String VERSION_NAME = "1.01";
}
