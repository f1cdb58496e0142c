/*
 * Renders the settings card for one configured printer and wires its buttons to small action
 * functions. The composable reads a PrinterConfig and shows its name, an online badge, the
 * address, cash-bill and KOT category lines, and two optional warnings: a helper-address prompt
 * for an offline printer on another subnet (only when not mobile), and a stuck-spool warning for
 * Windows-spooler printers. On click, the action functions either write into the caller-owned
 * notificationMsg and editingPrinter states or call PosViewModel to save, test or delete the
 * printer. The spool count is re-read whenever the queueRefresh counter, address or online flag
 * changes, so the clear action bumps that counter after deleting jobs.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.PrinterNetwork
import com.zennero.app.data.WindowsPrinters
import com.zennero.app.model.PrinterConfig
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel

/** Card body for one configured printer in the settings screen. */
@Composable
internal fun ColumnScope.PrinterCardContent(
    printer: PrinterConfig,
    isMobile: Boolean,
    viewModel: PosViewModel,
    notificationMsg: MutableState<String?>,
    editingPrinter: MutableState<PrinterConfig?>
) {
    // SpaceBetween with fillMaxSize keeps the details at the top and the button row at the bottom
    // of whatever height the parent card gives.
    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink so the status badge after it
                // stays visible, while short names keep their natural width.
                Text(
                    printer.name,
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(6.dp))
                // The badge background, text and text colour all switch on the same isOnline flag,
                // so they always agree.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (printer.isOnline) Color(0xFFDCFCE7) else Color(0xFFFEE2E2))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        if (printer.isOnline) "\ud83d\udfe2 Online" else "\ud83d\udd34 Offline",
                        color = if (printer.isOnline) Color(0xFF15803D) else Color(0xFFDC2626),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "IP: ${printer.address} \u2022 Type: ${printer.connectionType}",
                color = Color.Gray,
                fontSize = 12.sp
            )
            if (printer.isMainCashPrinter) {
                Text(
                    "\ud83d\udcb5 Prints Cash Bill",
                    color = Color(0xFF0284C7),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // An empty category list shows a notice instead of a bare prefix; otherwise names are
            // joined with commas, e.g. [Bar, Grill] becomes "KOT: Bar, Grill".
            Text(
                if (printer.assignedCategories.isEmpty()) "No KOT categories ticked"
                else "KOT: " + printer.assignedCategories.joinToString(", "),
                color = PrimaryMaroon,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium
            )

            // Offline printer on a different subnet than this PC: offer a helper address.
            if (!isMobile && !printer.isOnline && PrinterNetwork.needsHelperAddress(printer.address)) {
                val net = PrinterNetwork.subnetOf(printer.address.substringBefore(':')).orEmpty()
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "\u26a0\ufe0f This printer is on network $net.x, this PC is not.",
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color(0xFFB45309),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The click uses the net value computed in this composition, so the suggestion
                    // follows the address the card is currently showing.
                    TextButton(onClick = { HelperAddressAction(net, notificationMsg, printer, viewModel) }) {
                        HelperAddressLabel(net)
                    }
                }
            }

            // Windows printers: warn when jobs pile up in the spooler.
            if (WindowsPrinters.isWindowsAddress(printer.address)) {
                val winName = WindowsPrinters.nameOf(printer.address)
                // Remembered so the counter survives recomposition; bumping it is how this card
                // forces a recount when the address and online flag are unchanged.
                val queueRefresh = remember { mutableStateOf(0) }
                // produceState starts at null and reruns its producer whenever any key changes, so
                // the count stays null until the first query returns.
                val queued by produceState<Int?>(null, printer.address, queueRefresh.value, printer.isOnline) {
                    value = WindowsPrinters.queuedJobCount(winName)
                }
                // A null count is treated as 0, so the warning appears only from three queued jobs
                // up: 2 keeps it hidden, 3 shows it.
                if ((queued ?: 0) >= 3) {
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "\u26a0\ufe0f $queued bills stuck in Windows \u2013 printer not printing (check USB cable, power, paper)",
                            modifier = Modifier.weight(1f, fill = false),
                            color = Color(0xFFB45309),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The click passes the remembered counter so the action can trigger a
                        // recount after clearing.
                        TextButton(onClick = { WindowsRetryAction(winName, notificationMsg, queueRefresh) }) {
                            Text("Clear Queue")
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The mobile layout has only edit and delete; Test Print appears only in the wider
            // layout.
            if (isMobile) {
                IconButton(onClick = { EditPrinterAction(printer, editingPrinter) }) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit")
                }
                IconButton(onClick = { DeletePrinterAction(viewModel, printer, notificationMsg) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete")
                }
            } else {
                // Test Print routes through PrinterPrimaryAction, which picks the spooler or the
                // view-model path by address.
                Button(
                    onClick = { PrinterPrimaryAction(printer, notificationMsg, viewModel) },
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE0F2FE),
                        contentColor = Color(0xFF0369A1)
                    )
                ) {
                    Text("Test Print", fontSize = 12.sp)
                }
                IconButton(onClick = { EditPrinterAction(printer, editingPrinter) }) {
                    Icon(Icons.Default.Edit, contentDescription = "Edit")
                }
                IconButton(onClick = { DeletePrinterAction(viewModel, printer, notificationMsg) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete")
                }
            }
        }
    }
}

/** Label of the button that sets a helper address for the printer's subnet. */
@Composable
internal fun HelperAddressLabel(net: String) = Text("Set Helper IP")

/** Gives the printer a free helper address on its subnet, or explains how to add one by hand. */
private fun HelperAddressAction(
    net: String,
    notificationMsg: MutableState<String?>,
    printer: PrinterConfig,
    viewModel: PosViewModel
) {
    // A null suggestion means no free address was found, so the user gets a manual alias command
    // built on net; otherwise the printer is saved with the helper address and no notification is
    // set here.
    val suggested = PrinterNetwork.suggestHelperAddress(net)
    if (suggested == null) notificationMsg.value =
        "Could not find a free IP on $net. Add an IP alias manually (CMD: netsh interface ipv4 add address \"Ethernet\" $net.100 255.0.0.0) then tap again."
    else viewModel.savePrinter(printer.copy(helperAddress = suggested))
}

/** Clears the stuck jobs of a Windows printer and re-reads the queue. */
private fun WindowsRetryAction(
    winName: String,
    notificationMsg: MutableState<String?>,
    queueRefresh: MutableState<Int>
) {
    // The returned count picks the message: above zero reports the cleared jobs, zero points the
    // user at the helper-address option.
    val cleared = WindowsPrinters.deleteQueuedJobs(winName)
    notificationMsg.value = if (cleared > 0)
        "🧹 Cleared $cleared stuck receipt(s) from the $winName spool. Test-print to confirm it's flowing."
    else "Spool already empty for $winName. Still not printing? If PRINTER_STATUS shows 'Offline', tap Set Helper IP to bridge its old network."
    // queueRefresh is a produceState key in the card, so incrementing it re-runs the queue count;
    // without it the warning would keep its old number until the address or online flag changed.
    queueRefresh.value = queueRefresh.value + 1
}

/** Edit printer */
private fun EditPrinterAction(printer: PrinterConfig, editingPrinter: MutableState<PrinterConfig?>) {
    // Only records which printer is being edited; the caller reads this state to act on it.
    editingPrinter.value = printer
}

/** Test print, through the Windows spooler for Windows printers. */
private fun PrinterPrimaryAction(
    printer: PrinterConfig,
    notificationMsg: MutableState<String?>,
    viewModel: PosViewModel
) {
    // Non-Windows printers go through the view model, whose callback reports success as a Boolean
    // that picks the message.
    if (!WindowsPrinters.isWindowsAddress(printer.address)) viewModel.testPrinter(printer) {
        notificationMsg.value = if (it) "Test print sent successfully!" else "Failed to test print"
    }
    else {
        // Windows printers are printed directly through the spooler; a null error is read as
        // success, and any other value is shown to the user.
        val error = WindowsPrinters.printText(
            WindowsPrinters.nameOf(printer.address), "POS TEST PRINT\n----------------\nPrinter: ${printer.name}\n\nThe Windows PRINT PATH and the\nRECEIPT CUTTER are working!\n\nThank you."
        )
        notificationMsg.value = if (error == null) "✅ Test print sent to ${WindowsPrinters.nameOf(printer.address)} — if nothing prints, check Win+R → control printers → Properties → Ports → tick the DOT4USB checkbox."
        else "Could not reach printer: $error"
    }
}

/** Delete printer */
private fun DeletePrinterAction(
    viewModel: PosViewModel,
    printer: PrinterConfig,
    notificationMsg: MutableState<String?>
) {
    // The message is set only when the view model invokes the callback with its result.
    viewModel.deletePrinter(printer) { success ->
        notificationMsg.value = if (success) "Printer deleted successfully!" else "Failed to delete printer"
    }
}
