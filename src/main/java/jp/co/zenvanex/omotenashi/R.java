package jp.co.zenvanex.omotenashi;

public final class R {

  public static final class xml {

    public static final int backup_settings = 2131689472;

    public static final int data_extraction_rules = 2131689473;

    private xml() {}
  }

  private R() {}
}
