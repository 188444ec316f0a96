// Stand-in for the ittron multilanguage library's LanguageBuilder: the language codes and the pack download URL.
package id.co.ittron.multilanguage;

import android.content.Context;

public class LanguageBuilder {
    final Context context;
    String[] codes;
    String downloadURL;

    public LanguageBuilder(Context context) { this.context = context.getApplicationContext(); }

    public LanguageBuilder setAvailableLanguage(String[] codes) { this.codes = codes; return this; }

    public LanguageBuilder setDownloadURL(String url) { downloadURL = url; return this; }

    /** Loads each language's cached pack, or downloads it in the background when it is not cached. */
    public void build() {
        if (codes == null) return;
        for (String code : codes) Language.load(this, code);
    }
}
