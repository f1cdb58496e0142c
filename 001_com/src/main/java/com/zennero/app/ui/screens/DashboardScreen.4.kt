package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.ui.components.LocalAppLanguage
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.SurfaceSoft

@Composable
private fun ShortcutHelpDialog(onDismiss: () -> Unit) {
    val lang = LocalAppLanguage.current
    // Any language code other than "ar" or "bn" falls back to the English text.
    fun tr(en: String, ar: String, bn: String) = when (lang) { "ar" -> ar; "bn" -> bn; else -> en }

    // Groups and rows render in exactly this list order, so keys such as F11 and F7 show where
    // they sit here, not in numeric order. "Esc" appears in two groups because its meaning depends
    // on context. Rows using Localization.get take their label from there instead of the local tr
    // table.
    val groups = listOf(
        tr("Tables", "الطاولات", "টেবিল") to listOf(
            "0–9  ↵" to tr("Type the table number, then Enter (01 ↵ = table 1, 122 ↵ = table 122)", "اكتب رقم الطاولة ثم Enter", "টেবিল নম্বর লিখে Enter (01 ↵ = টেবিল 1)"),
            "Backspace" to tr("Fix the typed number", "تصحيح الرقم", "ভুল নম্বর মুছুন"),
            "Esc" to tr("Cancel", "إلغاء", "বাতিল"),
        ),
        tr("Items", "الأصناف", "আইটেম") to listOf(
            "A–Z" to tr("Type a name to search items", "اكتب الاسم للبحث", "নামের প্রথম অক্ষর লিখলেই আইটেম লিস্ট"),
            "↑ ↓" to tr("Move between the found items", "التنقل بين النتائج", "আইটেম বাছাই করুন"),
            "← →" to tr("Previous / next category", "الفئة السابقة / التالية", "আগের / পরের ক্যাটাগরি"),
            "↵ Enter" to tr("Add the highlighted item to the bill", "إضافة الصنف المحدد", "হাইলাইট করা আইটেম বিলে যোগ"),
            "+  /  −" to tr("Quantity of the last item", "كمية آخر صنف", "শেষ আইটেমের পরিমাণ বাড়ান / কমান"),
            "Numpad +" to tr("Add one more of the last item", "إضافة واحد من آخر صنف", "শেষ আইটেম আরও ১টি"),
            "Numpad −" to tr("Clear the whole bill", "مسح الفاتورة كلها", "পুরো বিল ক্লিয়ার"),
            "Delete" to tr("Remove the last item", "حذف آخر صنف", "শেষ আইটেম মুছুন"),
            "Esc" to tr("Clear the search", "مسح البحث", "সার্চ মুছুন"),
        ),
        tr("Bill & payment", "الفاتورة والدفع", "বিল ও পেমেন্ট") to listOf(
            "F1" to Localization.get("Print KOT", lang),
            "F2" to tr("Cash + print the bill", "نقداً مع طباعة الفاتورة", "ক্যাশ + বিল প্রিন্ট"),
            "F3" to tr("Cash, no bill (sale saved, no paper used)", "نقداً بدون فاتورة (يُحفظ البيع)", "ক্যাশ, বিল ছাড়া (সেল সেভ হবে, কাগজ লাগবে না)"),
            "F4" to Localization.get("Card Pay", lang),
            "F5" to Localization.get("Online Pay", lang),
            "F6" to tr("Open the cash drawer (also opens by itself on every cash sale)", "فتح درج النقد (يُفتح تلقائياً مع كل دفع نقدي)", "ক্যাশ ড্রয়ার খুলুন (প্রতি ক্যাশ পেমেন্টে আপনা থেকেও খুলবে)"),
            "F11" to tr("Print the bill for the customer to check (UNPAID, nothing is counted)", "طباعة الفاتورة للعميل (غير مدفوعة، لا تُحسب)", "কাস্টমারকে দেখানোর বিল প্রিন্ট (পেইড না, হিসাবে যাবে না)"),
            "F8" to tr("Hold order", "تعليق الطلب", "অর্ডার হোল্ড"),
            "F9" to tr("Discount", "خصم", "ডিসকাউন্ট"),
            "F10" to tr("Credit (Due): the bill goes on the customer's account", "آجل: تُسجل الفاتورة على حساب العميل", "বাকি: বিলটা কাস্টমারের খাতায় যাবে"),
            "F7" to tr("On-screen keyboard on / off (touch-screen PC)", "لوحة المفاتيح على الشاشة تشغيل / إيقاف", "স্ক্রিন কিবোর্ড অন / অফ (টাচ স্ক্রিন পিসি)"),
            "F12" to tr("This shortcut list", "قائمة الاختصارات", "এই শর্টকাট লিস্ট"),
        ),
    )

    // The Close button and a dismiss request (tapping outside or pressing back) both call
    // onDismiss, so the caller must hide the dialog in either case.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) {
            // This uses its own if/else rather than tr, with the same fallback to English.
            Text(if (lang == "bn") "বন্ধ করুন" else if (lang == "ar") "إغلاق" else "Close") } },
        title = { Text(tr("Keyboard Shortcuts", "اختصارات لوحة المفاتيح", "কিবোর্ড শর্টকাট"),
            fontWeight = FontWeight.ExtraBold) },
        text = {
            Column(modifier = Modifier.touchVerticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for ((title, rows) in groups) {
                    Text(title, color = PrimaryMaroon, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                    for ((keys, what) in rows) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The fixed 96dp width keeps every description starting at the same x
                            // position. The 10dp end padding sits inside that width, which leaves
                            // about 86dp for the key label.
                            Box(modifier = Modifier.width(96.dp).padding(end = 10.dp)) {
                                Text(keys,
                                    modifier = Modifier
                                        .background(SurfaceSoft, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 8.dp, vertical = 3.dp),
                                    color = Color(0xFF1E293B),
                                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Text(what, color = Color(0xFF334155), fontSize = 13.sp)
                        }
                    }
                }
            }
        },
        containerColor = Color.White
    )
}
