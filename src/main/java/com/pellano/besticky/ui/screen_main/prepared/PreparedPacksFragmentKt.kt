/*
 * Picks the prepared packs to show for one language and animation setting using up to four Realm
 * queries. Packs whose isAnnual is false are checked against the current time. Packs whose
 * isAnnual is true are checked against today's position within the year. Each of the two groups
 * falls back to DEFAULT titles on its own when the language matches nothing, and the results are
 * sorted by priority and joined.
 */
@file:JvmName("PreparedPacksFragmentKt")

package com.pellano.besticky.ui.screen_main.prepared

import com.pellano.besticky.database.data.PackPrepared
import io.realm.Realm
import io.realm.Sort
import java.util.Calendar
import java.util.LinkedList

/**
 * The language is matched as a quoted substring of localizedTitlesData, so "en" finds a title
 * stored under "en" but not one under "en-US".
 */
fun getPreparedPacks(realm: Realm, localLanguage: String, isAnimated: Boolean): LinkedList<PackPrepared> {
    // Keeps the current month, day and time of day but moves them into 1970, so annual timelines
    // are compared as seconds into that single year, whatever the real year is.
    val tempDate = Calendar.getInstance()
    tempDate.set(Calendar.YEAR, 1970)
    val annualDateStamp = tempDate.getTimeInMillis() / 1000
    // Seconds since the epoch, the unit the non-annual timelines are compared in.
    val defaultDataStamp = System.currentTimeMillis() / 1000
    // A timeline of 0 means no bound, so a non-annual pack qualifies when its window contains now:
    // with born 100, dead 0 and now 200 the third group matches, while born 300 with dead 0 fails
    // every group.
    val defaultTimelinesRule = 0L

    // obtains a list of non-annual packs with the required name and animation rule
    var filteredAnnualPacks = realm.where(PackPrepared::class.java)
        .equalTo("isAnnual", false).and()
        .equalTo("isAnimated", isAnimated).and()
        .contains("localizedTitlesData","\"${localLanguage}\"").and()
        .beginGroup()
        .beginGroup()
        .equalTo("bornTimeline", defaultTimelinesRule).and()
        .equalTo("deadTimeline", defaultTimelinesRule)
        .endGroup().or()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", defaultDataStamp).and()
        .greaterThan("deadTimeline", defaultDataStamp)
        .endGroup().or()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", defaultDataStamp).and()
        .equalTo("deadTimeline", defaultTimelinesRule)
        .endGroup().or()
        .beginGroup()
        .equalTo("bornTimeline", defaultTimelinesRule).and()
        .greaterThan("deadTimeline", defaultDataStamp)
        .endGroup()
        .endGroup()
        .findAll()

    if(filteredAnnualPacks.isEmpty()) {
        // if there are no such packs, the non-annual packs with the DEFAULT name are taken
        filteredAnnualPacks = realm.where(PackPrepared::class.java)
            .equalTo("isAnnual", false).and()
            .equalTo("isAnimated", isAnimated).and()
            .contains("localizedTitlesData", "\"DEFAULT\"").and()
            .beginGroup()
            .beginGroup()
            .equalTo("bornTimeline", defaultTimelinesRule).and()
            .equalTo("deadTimeline", defaultTimelinesRule)
            .endGroup().or()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", defaultDataStamp).and()
            .greaterThan("deadTimeline", defaultDataStamp)
            .endGroup().or()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", defaultDataStamp).and()
            .equalTo("deadTimeline", defaultTimelinesRule)
            .endGroup().or()
            .beginGroup()
            .equalTo("bornTimeline", defaultTimelinesRule).and()
            .greaterThan("deadTimeline", defaultDataStamp)
            .endGroup()
            .endGroup()
            .findAll()
    }

    // obtains a list of annual packs with the required name and animation rule, falling back to the DEFAULT name
    var filteredNonAnnualPacks = realm.where(PackPrepared::class.java)
        .equalTo("isAnnual", true).and()
        .equalTo("isAnimated", isAnimated).and()
        .contains("localizedTitlesData","\"${localLanguage}\"").and()
        .beginGroup()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", annualDateStamp).and()
        .greaterThan("deadTimeline", annualDateStamp)
        .endGroup().or()
        .beginGroup()
        .equalTo("isBetweenYearsRule", true).and()
        .beginGroup()
        .lessThanOrEqualTo("bornTimeline", annualDateStamp).or()
        .greaterThan("deadTimeline", annualDateStamp)
        .endGroup()
        .endGroup()
        .endGroup()
        .findAll()

    // An annual pack qualifies when bornTimeline <= annualDateStamp < deadTimeline, or, with
    // isBetweenYearsRule set, when either bound holds: with born 300 and dead 50, a stamp of 400
    // or 20 matches but 100 does not.
    if(filteredNonAnnualPacks.isEmpty()) {
        filteredNonAnnualPacks = realm.where(PackPrepared::class.java)
            .equalTo("isAnnual", true).and()
            .equalTo("isAnimated", isAnimated).and()
            .contains("localizedTitlesData","\"DEFAULT\"").and()
            .beginGroup()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", annualDateStamp).and()
            .greaterThan("deadTimeline", annualDateStamp)
            .endGroup().or()
            .beginGroup()
            .equalTo("isBetweenYearsRule", true).and()
            .beginGroup()
            .lessThanOrEqualTo("bornTimeline", annualDateStamp).or()
            .greaterThan("deadTimeline", annualDateStamp)
            .endGroup()
            .endGroup()
            .endGroup()
            .findAll()
    }

    // put the packs together into one list, annual packs first
    val packsList = LinkedList<PackPrepared>()
    // filteredNonAnnualPacks holds the isAnnual true results, so they come before the isAnnual
    // false ones added next, each block with its smallest priority first.
    packsList.addAll(filteredNonAnnualPacks.sort("priority", Sort.ASCENDING))
    packsList.addAll(filteredAnnualPacks.sort("priority", Sort.ASCENDING))
    return packsList
}
