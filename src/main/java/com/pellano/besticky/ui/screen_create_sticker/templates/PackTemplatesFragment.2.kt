package com.pellano.besticky.ui.screen_create_sticker.templates

import com.pellano.besticky.database.data.PackTemplate
import com.pellano.besticky.utilities.getLocalLanguage
import io.realm.Realm
import io.realm.Sort
import java.util.Calendar
import java.util.LinkedList

/**
 * Builds the template list shown to the user: annual packs first, then regular packs, each sorted
 * by ascending priority.
 */
fun getTemplates(realm: Realm): LinkedList<PackTemplate> {
    val locale = getLocalLanguage()
    // Keeps today's month, day and time but moves the year to 1970, so annual packs, whose
    // timelines are compared with this, repeat every year. Calendar is lenient, so on 29 February
    // this rolls to 1 March.
    val cal = Calendar.getInstance().apply {
        set(Calendar.YEAR, 1970)
    }
    val epochTimeSeconds = cal.timeInMillis / 1000
    val nowTimeSeconds = System.currentTimeMillis() / 1000
    // "regions" is matched as a substring, so the locale is wrapped in underscores to match only a
    // delimited entry. A timeline of 0 means no bound. The four groups cover: both unbounded, both
    // bounded, start only, and end only. The start is inclusive and the end is exclusive.
    var packs = realm
        .where(PackTemplate::class.java)
        .contains("regions", "_$locale" + "_")
        .and()
        .equalTo("isHidden", false)
        .and()
        .equalTo("isAnnual", false)
        .and()
        .beginGroup()
        .beginGroup()
        .equalTo("bornTimeline", 0L)
        .and()
        .equalTo("deadTimeline", 0L)
        .endGroup()
        .or()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", nowTimeSeconds)
        .and()
        .greaterThan("deadTimeline", nowTimeSeconds)
        .endGroup()
        .or()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", nowTimeSeconds)
        .and()
        .equalTo("deadTimeline", 0L)
        .endGroup()
        .or()
        .beginGroup()
        .equalTo("bornTimeline", 0L)
        .and()
        .greaterThan("deadTimeline", nowTimeSeconds)
        .endGroup()
        .endGroup()
        .findAll()
    // Falls back to DEFAULT-region packs only when the locale matched no visible, currently live
    // regular pack.
    if (packs.isEmpty()) {
        packs = realm
            .where(PackTemplate::class.java)
            .contains("regions", "DEFAULT")
            .and()
            .equalTo("isHidden", false)
            .and()
            .equalTo("isAnnual", false)
            .and()
            .beginGroup()
            .beginGroup()
            .equalTo("bornTimeline", 0L)
            .and()
            .equalTo("deadTimeline", 0L)
            .endGroup()
            .or()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", nowTimeSeconds)
            .and()
            .greaterThan("deadTimeline", nowTimeSeconds)
            .endGroup()
            .or()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", nowTimeSeconds)
            .and()
            .equalTo("deadTimeline", 0L)
            .endGroup()
            .or()
            .beginGroup()
            .equalTo("bornTimeline", 0L)
            .and()
            .greaterThan("deadTimeline", nowTimeSeconds)
            .endGroup()
            .endGroup()
            .findAll()
    }
    // An annual pack matches when born <= epochTime < dead within the 1970 year. With
    // isBetweenYearsRule either side is enough, so a window can wrap past the year end (born late
    // in the year, dead early in it).
    var annualPacks = realm
        .where(PackTemplate::class.java)
        .contains("regions", "_$locale" + "_")
        .and()
        .equalTo("isHidden", false)
        .and()
        .equalTo("isAnnual", true)
        .and()
        .beginGroup()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", epochTimeSeconds)
        .and()
        .greaterThan("deadTimeline", epochTimeSeconds)
        .endGroup()
        .or()
        .beginGroup()
        .equalTo("isBetweenYearsRule", true)
        .and()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", epochTimeSeconds)
        .or()
        .greaterThan("deadTimeline", epochTimeSeconds)
        .endGroup()
        .endGroup()
        .endGroup()
        .findAll()
    // This fallback is decided separately from the regular one, so one list can be localized while
    // the other uses DEFAULT.
    if (annualPacks.isEmpty()) {
        annualPacks = realm
            .where(PackTemplate::class.java)
            .contains("regions", "DEFAULT")
            .and()
            .equalTo("isHidden", false)
            .and()
            .equalTo("isAnnual", true)
            .and()
            .beginGroup()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", epochTimeSeconds)
            .and()
            .greaterThan("deadTimeline", epochTimeSeconds)
            .endGroup()
            .or()
            .beginGroup()
            .equalTo("isBetweenYearsRule", true)
            .and()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", epochTimeSeconds)
            .or()
            .greaterThan("deadTimeline", epochTimeSeconds)
            .endGroup()
            .endGroup()
            .endGroup()
            .findAll()
    }

    return LinkedList<PackTemplate>().apply {
        addAll(annualPacks.sort("priority", Sort.ASCENDING))
        addAll(packs.sort("priority", Sort.ASCENDING))
    }
}
