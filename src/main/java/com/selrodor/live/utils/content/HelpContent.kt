/*
 * Builds help screen content: a theme colour, FAQ entries and onboarding instructions. Each comes
 * from remote CUE data when present and from app resources otherwise. Both lists pass their title
 * and text through replaceAppName, which puts the app name where templates or "%s" placeholders
 * appear. The default builders check that their parallel resource arrays have equal lengths before
 * pairing entries by index.
 */
package com.selrodor.live.utils.content

import android.content.Context
import com.selrodor.live.ArrayRes
import com.selrodor.live.ColorResources
import com.selrodor.live.StringRes
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEFaq
import com.selrodor.live.model.CUEInstruction

object HelpContent {
    @JvmStatic
    fun getThemeColor(context: Context, cueData: CUEData?): Int =
        cueData?.clientThemeColor
            ?: context.resources.getColor(ColorResources.cue_primary_color)

    @JvmStatic
    fun localizeFaqs(context: Context, remoteFaqs: Array<CUEFaq>?): Array<CUEFaq> {
        // A null remote array falls back to the resource FAQs, which are already formatted with
        // the app name before this extra substitution pass.
        val faqs = remoteFaqs ?: defaultFaqs(context)
        val resources = context.resources
        val appName = resources.getString(StringRes.cue_app_name)
        val appNameTemplates = resources.getStringArray(ArrayRes.cue_app_name_templates)

        // The output keeps the input's length and order, and the loop fills every slot, so the
        // unchecked cast sees no nulls.
        val localizedFaq = arrayOfNulls<CUEFaq>(faqs.size)
        for (i in faqs.indices) {
            localizedFaq[i] = CUEFaq(
                replaceAppName(faqs[i].title, appName, appNameTemplates),
                replaceAppName(faqs[i].body, appName, appNameTemplates)
            )
        }

        @Suppress("UNCHECKED_CAST")
        return localizedFaq as Array<CUEFaq>
    }

    fun localizeInstructions(
        context: Context,
        remoteInstructions: Array<CUEInstruction>
    ): Array<CUEInstruction> {
        // The default instruction count drives the loop; a missing remote entry gives the default
        // one, and extra remote entries are ignored.
        val instructions = defaultInstructions(context)
        val resources = context.resources
        val appName = resources.getString(StringRes.cue_app_name)
        val appNameTemplates = resources.getStringArray(ArrayRes.cue_app_name_templates)
        val localizedInstructions = ArrayList<CUEInstruction>()

        for (i in instructions.indices) {
            // Fields fall back one by one. With three defaults and one remote entry whose title is
            // null, entry 0 takes the default title but the remote subtitle and image, and entries
            // 1 and 2 are fully default.
            val remote = remoteInstructions.getOrNull(i)
            localizedInstructions.add(
                CUEInstruction(
                    replaceAppName(
                        remote?.title ?: instructions[i].title,
                        appName,
                        appNameTemplates
                    ),
                    replaceAppName(
                        remote?.subtitle ?: instructions[i].subtitle,
                        appName,
                        appNameTemplates
                    ),
                    (remote ?: instructions[i]).image
                )
            )
        }

        return localizedInstructions.toTypedArray()
    }

    private fun replaceAppName(
        template: String?, appName: String,
        appNameTemplates: Array<String>
    ): String? {
        // A null title or body passes through unchanged as null.
        if (template == null) return null

        var text: String = template
        // Every template string found in the text is replaced by the app name, then so is every
        // "%s" placeholder, e.g. "Open %s" becomes "Open " plus the app name.
        for (appNameTemplate in appNameTemplates) {
            // Templates are replaced before "%s". For example, with templates ["{app}"] and app
            // name "Live", "{app} uses %s" becomes "Live uses Live".
            text = text.replace(appNameTemplate, appName)
        }

        // Any other '%' is kept as text.
        return text.replace("%s", appName)
    }

    private fun defaultInstructions(context: Context): Array<CUEInstruction> {
        val resources = context.resources
        val appName = resources.getString(StringRes.cue_app_name)
        val titles = resources.getStringArray(ArrayRes.cue_instructions_titles)
        val subtitles = resources.getStringArray(ArrayRes.cue_instructions_subtitles)
        val images = resources.obtainTypedArray(ArrayRes.cue_instructions_images)

        // All three resource arrays must have equal length, and a mismatch throws before any
        // instruction is built.
        if (titles.size != subtitles.size || images.length() != titles.size) {
            throw IllegalStateException("Instructions titles number doesn't match subtitles number")
        }

        val instructions = ArrayList<CUEInstruction>()
        for (i in titles.indices) {
            instructions.add(
                CUEInstruction(
                    String.format(titles[i], appName),
                    String.format(subtitles[i], appName),
                    images.getResourceId(i, 0)
                )
            )
        }

        // Recycling hands the typed array back, so it must not be read after this line.
        images.recycle()

        return instructions.toTypedArray()
    }

    private fun defaultFaqs(context: Context): Array<CUEFaq> {
        val resources = context.resources
        val appName = resources.getString(StringRes.cue_app_name)
        val titles = resources.getStringArray(ArrayRes.cue_help_titles)
        val bodies = resources.getStringArray(ArrayRes.cue_help_bodies)

        // FAQs pair titles and bodies by index, so unequal counts throw instead of dropping or
        // misaligning answers.
        if (titles.size != bodies.size) {
            throw IllegalStateException("FAQ titles number doesn't match answers number")
        }

        val faqs = ArrayList<CUEFaq>()
        for (i in titles.indices) {
            faqs.add(
                CUEFaq(
                    String.format(titles[i], appName),
                    String.format(bodies[i], appName)
                )
            )
        }

        return faqs.toTypedArray()
    }
}
