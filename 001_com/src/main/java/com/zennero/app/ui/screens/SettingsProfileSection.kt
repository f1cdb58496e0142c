package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosViewModel
import com.zennero.app.viewmodel.RestaurantProfile

/**
 * Restaurant Profile: logo, the names and contact lines printed on bills, the store login and
 * PIN, tax, address and footer. Nothing is kept until Save.
 */
@Composable
internal fun ColumnScope.RestaurantProfileSection(viewModel: PosViewModel) {
    val uiState = viewModel.uiState.collectAsState()
    val s = uiState.value
    fun field(value: String): MutableState<String> = mutableStateOf(value)
    val name = remember { field(s.restaurantName) }
    val nameAr = remember { field(s.restaurantNameAr) }
    val branch = remember { field(s.branchName) }
    val phone = remember { field(s.contactPhone) }
    val email = remember { field(s.savedEmail) }
    val password = remember { field(s.savedPassword) }
    val vatId = remember { field(s.vatId) }
    val pin = remember { field(s.savedPin) }
    val tax = remember { field(if (s.taxPercentage == 0.0) "" else s.taxPercentage.toString()) }
    val address = remember { field(s.fullAddress) }
    val footer = remember { field(s.receiptFooterNote) }
    val passwordVisible = remember { mutableStateOf(false) }
    val notificationMsg = remember { mutableStateOf("") }

    SectionTitle("Restaurant Profile")
    SettingsProfileLogoSection(uiState, viewModel, notificationMsg)
    FieldPair { fm ->
        SettingsField(name, "Restaurant / Company Name", fm)
        SettingsField(nameAr, "Arabic Name", fm)
    }
    FieldPair { fm ->
        SettingsField(branch, "Branch Location / City", fm)
        SettingsField(pin, "Security PIN", fm, KeyboardType.NumberPassword)
    }
    ContactFields(phone, email, password, vatId, passwordVisible)(this)
    FieldPair { fm -> SettingsField(tax, "Tax %", fm, KeyboardType.Decimal) }
    AddressFields(address, footer)(this)
    if (notificationMsg.value.isNotEmpty()) Text(notificationMsg.value, fontSize = 12.sp, color = Color.Gray)
    Button(
        onClick = {
            val profile = RestaurantProfile(
                name.value, nameAr.value, branch.value, phone.value, email.value, password.value,
                pin.value, vatId.value, tax.value, address.value, footer.value,
            )
            notificationMsg.value = viewModel.saveRestaurantProfile(profile).orEmpty()
        },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon),
    ) { Text("Save Profile", fontWeight = FontWeight.Bold) }
}
