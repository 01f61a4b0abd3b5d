/*
 * Compiles the pattern once at construction, so an invalid pattern throws PatternSyntaxException
 * there and not when matching.
 */
package unnamed;

import java.util.regex.Pattern;

public final class RegexMatcher {
    private final Pattern pattern;

    public RegexMatcher(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /** True when the whole text matches. */
    public boolean matches(CharSequence text) {
        return pattern.matcher(text).matches();
    }
}
