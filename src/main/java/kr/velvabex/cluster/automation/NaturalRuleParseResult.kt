/*
 * Bundles a parsed automation rule with its engine name and explanation text.
 */
package kr.velvabex.cluster.automation

data class NaturalRuleParseResult(
    val rule: AutomationRule,
    val engine: String,
    val explanation: String,
)
