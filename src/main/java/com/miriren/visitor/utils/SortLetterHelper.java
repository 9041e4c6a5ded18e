package com.miriren.visitor.utils;

import com.miriren.visitor.db.entity.UserInfo;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Gives each user the sort letter of the shown name (the real name, else the nickname) and sorts
 * the list by it: A to Z, then "#"; within a letter by name.
 */
public class SortLetterHelper {

    private final Collator collator = Collator.getInstance(Locale.CHINA);

    public void sort(List<UserInfo> users) {
        SortLetterParser parser = SortLetterParser.getInstance();
        for (UserInfo user : users) {
            user.setSortLetters(parser.getSortLetter(nameOf(user)));
        }
        Collections.sort(users, new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo a, UserInfo b) {
                boolean aHash = "#".equals(a.getSortLetters());
                boolean bHash = "#".equals(b.getSortLetters());
                if (aHash != bHash) return aHash ? 1 : -1;
                int byLetter = a.getSortLetters().compareTo(b.getSortLetters());
                return byLetter != 0 ? byLetter : collator.compare(nameOf(a), nameOf(b));
            }
        });
    }

    private static String nameOf(UserInfo user) {
        String name = user.getRealName();
        if (name == null || name.isEmpty()) name = user.getNickName();
        return name == null ? "" : name;
    }
}
