/*
 * Stand-in for the maker's i18n library (oracle.i18n.text.OraNormalizer), which cannot be had
 * here. java.text.Normalizer does the work.
 */
package oracle.i18n.text;

import java.text.Normalizer;

public class OraNormalizer
{
  private static final OraNormalizer instance = new OraNormalizer();

  public static OraNormalizer getInstance()
  {
    return instance;
  }

  /** Canonical composition (NFC). */
  public String compose(String s)
  {
    return Normalizer.normalize(s, Normalizer.Form.NFC);
  }

  /** Form 0 = NFD, 1 = NFC, 2 = NFKD, 3 = NFKC, the order of Normalizer.Form. */
  public String normalize(String s, int form)
  {
    return Normalizer.normalize(s, Normalizer.Form.values()[form]);
  }
}
