/*
 * Shows a dialog that splits a bill total between a cash amount and a card amount typed by the
 * cashier. The two texts are kept as TextFieldValue state and, on every recomposition, parsed and
 * rounded to three decimals. From these it works out the cash still due, any shortfall or change,
 * whether paying is allowed and the Pay button's label. The text fields, quick chips and Enter key
 * either write those two states or call one guarded pay action, so onConfirm runs only when the
 * card does not exceed the total and no cash is outstanding.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Money
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToLong

/**
 * CashGreen colours the Pay button, the cash panel and its chips, and the positive balance lines;
 * CardBlue colours the card panel, its chip and the card summary row.
 */
private val CashGreen = Color(0xFF15803D)
private val CardBlue = Color(0xFF1D4ED8)

/**
 * The amount states are remembered without keys, so if grandTotal or startWithCard change while
 * the dialog stays composed, the fields keep their first prefill while the totals below use the
 * new grandTotal. onConfirm receives the cash actually received, which may be larger than the cash
 * due, plus the card amount; the change is only shown, never passed on.
 */
@Composable
fun PaymentEntryDialog(
    grandTotal: Double,
    startWithCard: Boolean,
    printBill: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (cash: Double, card: Double) -> Unit
) {
    // Editable amounts: the starting side is pre-filled with the total,
    // the other side is left empty.
    var cashText by remember {
        // field() selects the whole text, so the first keystroke replaces the prefill; e.g.
        // grandTotal 12.5 with startWithCard false gives cash "12.500" selected and card empty.
        mutableStateOf(
            field(if (startWithCard) 0.0 else grandTotal)
        )
    }
    var cardText by remember {
        mutableStateOf(
            field(if (startWithCard) grandTotal else 0.0)
        )
    }

    // Focus the card field when starting with card, else the cash field,
    // so the cashier can type immediately.
    val cashFocus = remember { FocusRequester() }
    val cardFocus = remember { FocusRequester() }
    // Unit as the key runs this once, on first composition; anything requestFocus throws, for
    // example when the requester is not yet attached to a field, is ignored so the dialog still
    // opens, just without focus.
    LaunchedEffect(Unit) {
        try {
            (if (startWithCard) cardFocus else cashFocus).requestFocus()
        } catch (_: Throwable) {}
    }

    // Empty or unparsable text counts as 0.0, and r3 rounds to whole baisa, e.g. 1.23456 × 1000 =
    // 1234.56, rounded to 1235, gives 1.235.
    val card = r3(parseAmount(cardText.text))
    val cash = r3(parseAmount(cashText.text))
    // The 0.0005 margin, half the 0.001 unit, absorbs floating-point error after rounding: on a
    // 10.000 bill, a card of 10.000 passes but 10.001 is too much.
    val cardTooMuch = card > grandTotal + 0.0005

    // Worked case: total 12.750 and card 5.000 give cashDue 7.750; cash 10.000 then gives
    // remaining 0 and change 2.250, while cash 5.000 gives remaining 2.750 and no change.
    val cashDue = r3((grandTotal - card).coerceAtLeast(0.0))
    val remaining = r3((cashDue - cash).coerceAtLeast(0.0))
    val change = r3((cash - cashDue).coerceAtLeast(0.0))
    // Overpaying in cash is allowed and shows as change; only a card above the total or unpaid
    // cash blocks payment.
    val canPay = !cardTooMuch && remaining <= 0.0005
    // Once the card covers the whole total the label is Card, even if some cash was also typed.
    val modeText = when {
        card <= 0.0005 -> "Cash"
        cashDue <= 0.0005 -> "Card"
        else -> "Cash + Card"
    }

    // Only ever fires with balanced, parsed amounts. Enter in an amount
    // field triggers this same guarded path.
    val pay = {
        if (canPay) {
            // cash is the amount received, not cashDue, so with change due it is larger than total
            // minus card.
            onConfirm(cash, card)
        }
    }

    // Tapping outside or pressing back calls onDismiss, the same as Cancel, and nothing is
    // confirmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = pay,
                enabled = canPay,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CashGreen
                )
            ) { Text("Pay ($modeText)", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = Color(0xFF546E7A), fontWeight = FontWeight.SemiBold)
            }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Take Payment", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f)
                )
                // In this file printBill only decides whether this badge is shown.
                if (!printBill) {
                    Text(
                        "No Bill",
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xFFFEF3C7))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color(0xFFB45309),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Bill total, big + accented.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFEEF2FF))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Bill Total", modifier = Modifier.weight(1f),
                        color = Color(0xFF3730A3), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "OMR ${omr(grandTotal)}",
                        color = Color(0xFF1E1B4B), fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }

                // Two panels: editable Cash + editable Card.
                // Side by side when the dialog is wide enough, stacked otherwise.
                BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                    // Below 620dp the panels stack; both branches build the same panels and chips,
                    // only weight versus fillMaxWidth differs, so any change must be made in both.
                    val twoColumns = maxWidth >= 620.dp
                    if (twoColumns) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            AmountBox(
                                modifier = Modifier.weight(1f), title = "Cash",
                                icon = Icons.Filled.Money, color = CashGreen,
                                value = cashText, onChange = { cashText = it }, focus = cashFocus,
                                onDone = pay
                            ) {
                                // Exact fills the cash still due after the card; if the card
                                // covers everything, cashDue is 0 and the field is emptied.
                                QuickChip("Exact", CashGreen) { cashText = field(cashDue) }
                                // Each +d adds to the cash parsed in this composition, e.g. cash
                                // 7.750 and +5 gives 12.750; an empty field starts from 0.
                                listOf(1, 5, 10, 20, 50, 100).forEach { d ->
                                    QuickChip("+$d", CashGreen) { cashText = field(r3(cash + d)) }
                                }
                                // field(0.0) gives empty text, so the placeholder shows and cash
                                // parses as 0.0.
                                QuickChip("Clear", Color(0xFF546E7A)) { cashText = field(0.0) }
                            }
                            AmountBox(
                                modifier = Modifier.weight(1f), title = "Card",
                                icon = Icons.Filled.CreditCard, color = CardBlue,
                                value = cardText, onChange = { cardText = it }, focus = cardFocus,
                                onDone = pay
                            ) {
                                // Full does not clear cash; cashDue drops to 0, so any cash
                                // already typed is then shown as change.
                                QuickChip("Full", CardBlue) { cardText = field(grandTotal) }
                                QuickChip("Clear", Color(0xFF546E7A)) { cardText = field(0.0) }
                            }
                        }
                    } else {
                        // Narrow layout: same panels, chips and callbacks as the wide branch, each
                        // at full width.
                        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            AmountBox(
                                modifier = Modifier.fillMaxWidth(), title = "Cash",
                                icon = Icons.Filled.Money, color = CashGreen,
                                value = cashText, onChange = { cashText = it }, focus = cashFocus, onDone = pay
                            ) {
                                QuickChip("Exact", CashGreen) { cashText = field(cashDue) }
                                listOf(1, 5, 10, 20, 50, 100).forEach { d ->
                                    QuickChip("+$d", CashGreen) { cashText = field(r3(cash + d)) }
                                }
                                QuickChip("Clear", Color(0xFF546E7A)) { cashText = field(0.0) }
                            }
                            AmountBox(
                                modifier = Modifier.fillMaxWidth(), title = "Card",
                                icon = Icons.Filled.CreditCard, color = CardBlue,
                                value = cardText, onChange = { cardText = it }, focus = cardFocus, onDone = pay
                            ) {
                                QuickChip("Full", CardBlue) { cardText = field(grandTotal) }
                                QuickChip("Clear", Color(0xFF546E7A)) { cardText = field(0.0) }
                            }
                        }
                    }
                }

                // Live balance: how the bill divides between cash and card,
                // and what is still to pay or to give back as change.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // This shows the cash received, not the cash due, so it can exceed the bill
                    // when change is due.
                    SummaryRow("Cash received", "OMR ${omr(cash)}", CashGreen)
                    SummaryRow("Card", "OMR ${omr(card)}", CardBlue)
                    Spacer(Modifier.height(4.dp))
                    // cardTooMuch is checked first because it forces cashDue to 0, which would
                    // otherwise show as Paid in full or as change equal to all the cash.
                    when {
                        cardTooMuch -> BigLine(
                            "Card is more than the bill", "",
                            Color(0xFFB91C1C), Color(0xFFFEE2E2)
                        )
                        // remaining and change cannot both be positive: one of the two coerced
                        // differences is always 0.
                        remaining > 0.0005 -> BigLine(
                            "Still to pay", "OMR ${omr(remaining)}",
                            Color(0xFFB91C1C), Color(0xFFFEE2E2)
                        )
                        // Reached only when the card is within the total and all cash due is
                        // covered.
                        change > 0.0005 -> BigLine(
                            "Give change", "OMR ${omr(change)}",
                            CashGreen, Color(0xFFDCFCE7)
                        )
                        else -> BigLine(
                            "Paid in full", "\u2713",
                            CashGreen, Color(0xFFDCFCE7)
                        )
                    }
                }
            }
        }
    )
}

// Editable amount panel: an icon + title, a big editable number, and
// quick-fill chips.
@Composable
private fun AmountBox(
    modifier: Modifier,
    title: String,
    icon: ImageVector,
    color: Color,
    value: androidx.compose.ui.text.input.TextFieldValue,
    onChange: (androidx.compose.ui.text.input.TextFieldValue) -> Unit,
    focus: FocusRequester,
    onDone: () -> Unit,
    chips: @Composable () -> Unit,
) {
    // The chips slot is rendered inside the FlowRow at the bottom, after the title row and the
    // text field.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(1.5.dp, color.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .background(color.copy(alpha = 0.05f))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(title, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // Characters are checked, not format; text that does not parse as a number still counts as
        // 0.0 in the dialog's totals.
        OutlinedTextField(
            value = value,
            onValueChange = { f ->
                // Only digits, the radix separators and empty.
                if (f.text.all { it.isDigit() || it == '.' || it == ',' }) onChange(f)
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus),
            singleLine = true,
            textStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
            placeholder = { Text("0.000", fontSize = 20.sp, color = Color(0xFFB0BEC5)) },
            prefix = { Text("OMR ", color = Color(0xFF607D8B)) },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done
            ),
            // Enter on a physical keyboard runs onDone, the same action
            // as tapping Pay.
            keyboardActions = KeyboardActions(onDone = { onDone() }),
        )
        // FlowRow wraps the chips onto multiple lines instead of a horizontal
        // scrollbar.
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) { chips() }
    }
}

/**
 * clip runs before clickable so the ripple follows the rounded shape, and padding runs after it so
 * the whole padded chip is tappable.
 */
@Composable
private fun QuickChip(label: String, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) { Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}

/**
 * The weighted label takes all spare width, pushing the value to the right edge.
 */
@Composable
private fun SummaryRow(label: String, value: String, color: Color) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f), color = Color(0xFF475569), fontSize = 13.sp)
        Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * An empty value, as for the card-too-much line, leaves only the label visible.
 */
@Composable
private fun BigLine(label: String, value: String, color: Color, bg: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f), color = color,
            fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Text(value, color = color, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
    }
}

// ── Helpers ────────────────────────────────────────────────────────────────

/** Format to exactly 3 decimals (OMR). */
private fun omr(v: Double): String = String.format(Locale.ENGLISH, "%.3f", v)

/**
 * A comma is read as the decimal point, so "3,5" gives 3.5; blank or unparsable text gives 0.0
 * rather than an error.
 */
private fun parseAmount(s: String): Double =
    s.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

/** A field pre-filled with amount (or empty for zero), text selected. */
private fun field(v: Double): androidx.compose.ui.text.input.TextFieldValue {
    // Zero and negative amounts give empty text, so the placeholder shows instead of "0.000".
    val t = if (v <= 0) "" else omr(v)
    // The selection runs from 0 to the end of the text, so typing replaces the whole amount; empty
    // text gives an empty selection.
    return androidx.compose.ui.text.input.TextFieldValue(
        text = t,
        selection = androidx.compose.ui.text.TextRange(0, t.length)
    )
}

/** 3-decimal rounding (a Rial Omani has no smaller unit than 0.001). */
private fun r3(v: Double): Double = (v * 1000.0).roundToLong() / 1000.0
