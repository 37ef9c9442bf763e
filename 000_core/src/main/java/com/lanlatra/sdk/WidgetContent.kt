package com.lanlatra.sdk

/** Colours of one appearance, as `#RRGGBB` strings. */
public data class WidgetColors(
    public val surface: String,
    public val raised: String,
    public val text: String,
    public val muted: String,
    public val accent: String,
)

/** `mode` is "light", "dark" or anything else to follow the system. */
public data class WidgetAppearance(
    public val mode: String,
    public val light: WidgetColors,
    public val dark: WidgetColors,
)

/** How the service wants the widget to look and behave. */
public data class WidgetExperience(
    public val title: String,
    public val appearance: WidgetAppearance,
    public val requiresForcedReducedMotion: Boolean,
    public val radius: Int,
    public val spacing: WidgetSpacing,
    public val locale: String,
)

/** Spacing steps in dp. */
public data class WidgetSpacing(
    public val xs: Int = 4,
    public val sm: Int = 8,
    public val md: Int = 16,
)

/** The widget's texts; [text] answers the key itself where the service sent none. */
public data class WidgetCopy(
    public val send: String,
    public val dateCalendarTitle: String,
    public val strings: Map<String, String>,
) {
    public fun text(key: String): String = strings[key] ?: key
}

public data class WidgetFaqItem(
    public val id: String,
    public val question: String,
    public val answer: String,
    public val action: String?,
    public val workflowId: String?,
    public val prefill: Map<String, String>?,
)

public data class WidgetWorkflowOption(
    public val id: String,
    public val label: String,
)

public data class WidgetWorkflow(
    public val id: String,
    public val title: String,
    public val options: List<WidgetWorkflowOption>,
)

/** The help content the service serves: articles and workflows. */
public data class WidgetContentSnapshot(
    public val faqs: List<WidgetFaqItem>,
    public val workflows: List<WidgetWorkflow>,
)

/** What a host passes when it creates the widget's voice layer. */
public data class LanlaTraWidgetVoiceSettings(
    public val language: String,
)
