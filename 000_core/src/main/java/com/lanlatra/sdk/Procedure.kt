package com.lanlatra.sdk

public data class LanlaTraProcedureChoice(
    public val label: String,
    public val value: String,
)

public data class LanlaTraProcedureDetail(
    public val label: String,
    public val value: String,
)

public enum class LitopisFieldKind { EMAIL, SINGLE_LINE, MULTI_LINE, PHONE, TOGGLE, CHOICE, DATE, CALENDAR }

public sealed interface LitopisAnswerValue {
    public data class Text(public val value: String) : LitopisAnswerValue
    public data class Flag(public val value: Boolean) : LitopisAnswerValue
    public data class Choice(public val value: String) : LitopisAnswerValue
    public data class Date(public val value: LitopisDateValue) : LitopisAnswerValue
}

public data class LitopisFieldOption(
    public val label: String,
    public val value: String,
)

public data class LitopisField(
    public val identifier: String,
    public val label: String,
    public val kind: LitopisFieldKind,
    public val options: List<LitopisFieldOption> = emptyList(),
)

public data class LitopisFieldValue(
    public val field: String,
    public val value: LitopisAnswerValue,
)

public data class LitopisDateRange(
    public val from: LitopisDateValue,
    public val to: LitopisDateValue?,
)

/**
 * A procedure card: one step of a procedure run (choices, a typed answer, a date, a confirmation,
 * a checkout link), and the answers given to its fields so far.
 */
public data class LanlaTraProcedureAction(
    public val id: String,
    public val title: String,
    public val procedureId: String,
    public val runId: String?,
    public val runUpdatedAt: String?,
    public val stepId: String?,
    public val parameterId: String?,
    public val parameterType: String?,
    public val phase: String,
    public val prompt: String? = null,
    public val locale: String? = null,
    public val timeZone: String? = null,
    public val choices: List<LanlaTraProcedureChoice> = emptyList(),
    public val confirmationDetails: List<LanlaTraProcedureDetail> = emptyList(),
    public val calendarMode: Boolean = false,
    public val calendarAvailabilityLoaded: Boolean = false,
    public val dateAvailabilityMonth: String? = null,
    /** ISO dates that can be booked in [dateAvailabilityMonth]. */
    public val availableDates: Set<String> = emptySet(),
    public val earliestDate: LitopisDateValue? = null,
    public val dateAvailabilityEndDate: LitopisDateValue? = null,
    public val hostedCheckoutUrl: String? = null,
    public val backStepId: String? = null,
    public val buttonLabel: String? = null,
    public val submitLabel: String? = null,
    public val confirmLabel: String? = null,
    public val declineLabel: String? = null,
    public val fields: List<LitopisField>? = null,
    public val fieldValues: List<LitopisFieldValue> = emptyList(),
    public val activeFieldId: String? = null,
    public val canonicalRange: LitopisDateRange? = null,
    public val submitted: Boolean = false,
) {
    /** This action with [field]'s answer replaced by [value]; no field leaves it unchanged. */
    public fun withFieldValue(field: String?, value: LitopisAnswerValue): LanlaTraProcedureAction =
        if (field == null) this else copy(fieldValues = fieldValues.filterNot { it.field == field } + LitopisFieldValue(field, value))
}

/** What the widget asks of a procedure run: a "start" names the procedure, later steps the run and its version. */
public data class LanlaTraProcedureActionRequest(
    public val type: String,
    public val value: String,
    public val procedureId: String?,
    public val runId: String?,
    public val expectedRunVersion: String?,
    public val stepId: String?,
    public val parameterId: String?,
    public val timezone: String?,
    public val locale: String?,
)

/** Texts of the procedure cards that the service's copy does not carry, per language. */
public object WidgetProcedureLocaleCatalog {
    private val messages = mapOf(
        "en" to mapOf(
            "procedure.action.loading_availability" to "Loading availability…",
            "procedure.action.records.previous" to "Previous month",
            "procedure.action.records.next" to "Next month",
            "procedure.action.open_checkout" to "Open checkout",
            "procedure.action.change_date" to "Change date",
        ),
    )

    /** The message for [key] in [locale]'s language; null where the catalog has none. */
    public fun message(locale: String?, key: String): String? =
        messages[locale?.substringBefore('-')?.substringBefore('_')?.lowercase()]?.get(key)
}
