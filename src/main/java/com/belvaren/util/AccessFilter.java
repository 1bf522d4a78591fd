/*
 * Decides whether an email address may be used. When the whitelist setting is off, every address
 * passes; otherwise an address must fully match one of two fixed domain patterns or a whitelist
 * rule. create is the only way to build an instance, and it must set the context before
 * buildPatterns, which reads the whitelist through it.
 */
package com.belvaren.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AccessFilter {
    private Context context;
    private List<Pattern> patterns;
    private boolean restricted;

    // Prevent instantiation
    private AccessFilter() {
    }

    private void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }
    private Pattern toPattern(String rule) {
        return Pattern.compile('^' + rule + '$');
    }

    private void buildPatterns() {
        patterns = new ArrayList<>();
        patterns.add(toPattern(".*@firm-one.example"));
        patterns.add(toPattern(".*@firm-two.example"));
        Set<String> emails = EmailWhitelist.getWhitelistEmails(context);
        for (String email : emails) {
            String rule = email.replace("*", ".*");
            // Anchored with ^ and $ to prevent a rule from matching a superset of the string
            patterns.add(toPattern(rule));
        }
    }

    public static AccessFilter create(Context context) {
        AccessFilter accessFilter = new AccessFilter();
        // Read once here, so a later change to the setting needs a new instance.
        accessFilter.setRestricted(EmailWhitelist.isWhitelistEnabled(context));
        accessFilter.setContext(context);
        accessFilter.buildPatterns();
        return accessFilter;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public boolean isAllowed(String email) {
        if (!restricted) {
            return true;
        }
        for (Pattern pattern : patterns) {
            if (pattern.matcher(email).matches())
                return true;
        }
        return false;
    }
}
