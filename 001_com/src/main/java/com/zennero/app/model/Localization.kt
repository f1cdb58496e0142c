/*
 * Translates user-interface text, nav tab labels, menu item names and category names from English
 * into Arabic or Bengali, keyed on the exact English string and a language name. The general path
 * is get, which tries the built-in table in legacyGet, then LocalizationExtra.lookup, and falls
 * back to the input. Nav tab labels and item or category names use their own tables and never
 * reach get or LocalizationExtra. The object holds no state, so calls can be made in any order.
 * Text with no matching entry, and any language other than Arabic or Bengali, comes back as the
 * English input.
 */
package com.zennero.app.model

/**
 * Stateless singleton: every method is a pure function of its arguments, so it can be called from
 * any thread or screen without setup.
 */
object Localization {

    /**
     * Returns the translation of text for lang, or text itself when no table has it. For example,
     * get("Reports", "Bengali") matches in legacyGet and returns at once. get("Reports", "French")
     * finds no branch for French, so legacyGet returns "Reports" and the result comes from
     * LocalizationExtra or the input.
     */
    fun get(text: String, lang: String): String {
        // English needs no lookup, and blank input has nothing to translate, so both skip the
        // tables. Language matching is exact and case-sensitive: "english" does not take this
        // shortcut and goes through the lookups instead.
        if (lang == "English" || text.isBlank()) return text

        // Built-in table first, then the extended table, else the original text
        val result = legacyGet(text, lang)
        // legacyGet signals a miss by returning its input unchanged, so equality with text is the
        // only miss test. An entry whose translation equalled its key would also count as a miss
        // and be looked up again in the extended table.
        if (result != text) return result

        // The extended table may return null for a miss; the elvis operator turns that into the
        // untranslated text, so get never returns null.
        return LocalizationExtra.lookup(text, lang) ?: text
    }

    /**
     * Built-in phrase table. It matches the whole string with case-sensitive equality, so "Return"
     * and "RETURN" are separate keys, and "Grand Total:" matches only with its colon. Each branch
     * yields Arabic or Bengali and otherwise returns text, as does the else branch. Callers must
     * pass the English label exactly as written here, with the same spacing, punctuation and
     * capitals.
     */
    private fun legacyGet(text: String, lang: String): String {
        // A when on a String subject compares with equals, so the first matching key wins. A key
        // listed twice would leave its later branch unreachable.
        return when (text) {
            "This Month" -> if (lang == "Arabic") "هذا الشهر" else if (lang == "Bengali") "এই মাস" else text
            "This Year" -> if (lang == "Arabic") "هذه السنة" else if (lang == "Bengali") "এই বছর" else text
            "Reports" -> if (lang == "Arabic") "التقارير" else if (lang == "Bengali") "রিপোর্ট" else text
            "Save Changes" -> if (lang == "Arabic") "حفظ التغييرات" else if (lang == "Bengali") "পরিবর্তন সংরক্ষণ করুন" else text
            "Admin / Manager Password / PIN" -> if (lang == "Arabic") "كلمة مرور / رمز المدير" else if (lang == "Bengali") "এডমিন / ম্যানেজার পাসওয়ার্ড" else text
            "Card Transactions" -> if (lang == "Arabic") "مدفوعات البطاقة" else if (lang == "Bengali") "কার্ড ট্রানজেকশন" else text
            "Stock Purchase Order" -> if (lang == "Arabic") "طلب شراء المخزون" else if (lang == "Bengali") "স্টক পারচেজ অর্ডার" else text
            "Car Delivery" -> if (lang == "Arabic") "توصيل للسيارة" else if (lang == "Bengali") "কার ডেলিভারি" else text
            "CR / Tax Reg Number" -> if (lang == "Arabic") "رقم السجل التجاري / الضريبي" else if (lang == "Bengali") "সিআর / ট্যাক্স নাম্বার" else text
            "Full Store Address" -> if (lang == "Arabic") "عنوان المتجر الكامل" else if (lang == "Bengali") "দোকানের পুরো ঠিকানা" else text
            "Month" -> if (lang == "Arabic") "شهر" else if (lang == "Bengali") "মাস" else text
            "Pending / Active KOT" -> if (lang == "Arabic") "طلبات نشطة في المطبخ" else if (lang == "Bengali") "চলতি / পেন্ডিং KOT" else text
            "Cash Pay" -> if (lang == "Arabic") "دفع نقداً" else if (lang == "Bengali") "ক্যাশ পে" else text
            "Print" -> if (lang == "Arabic") "طباعة" else if (lang == "Bengali") "প্রিন্ট" else text
            "Add New Category" -> if (lang == "Arabic") "إضافة فئة جديدة" else if (lang == "Bengali") "নতুন ক্যাটাগরি যুক্ত করুন" else text
            "Custom Range" -> if (lang == "Arabic") "فترة مخصصة" else if (lang == "Bengali") "নির্দিষ্ট তারিখ" else text
            "Contact Phone Number" -> if (lang == "Arabic") "رقم هاتف التواصل" else if (lang == "Bengali") "যোগাযোগের ফোন নাম্বার" else text
            "Card Pay" -> if (lang == "Arabic") "دفع بالبطاقة" else if (lang == "Bengali") "কার্ড পে" else text
            "Gross Sales" -> if (lang == "Arabic") "إجمالي المبيعات" else if (lang == "Bengali") "মোট বিক্রি" else text
            "Top Seller Item" -> if (lang == "Arabic") "المنتج الأكثر مبيعاً" else if (lang == "Bengali") "সর্বোচ্চ বিক্রিত আইটেম" else text
            "Chef Special" -> if (lang == "Arabic") "خاص الشيف" else if (lang == "Bengali") "শেফ স্পেশাল" else text
            "All Orders" -> if (lang == "Arabic") "جميع الطلبات" else if (lang == "Bengali") "সকল অর্ডার" else text
            "Cash + Bill" -> if (lang == "Arabic") "نقداً + فاتورة" else if (lang == "Bengali") "ক্যাশ + বিল" else text
            "Manage Food Items, Categories, Bulk Import/Export & Stock" -> if (lang == "Arabic") "إدارة عناصر الطعام والفئات والرفع الجماعي والمخزون" else if (lang == "Bengali") "খাবারের আইটেম, ক্যাটাগরি ও বাল্ক আপলোড ম্যানেজ করুন" else text
            "Table Management" -> if (lang == "Arabic") "إدارة الطاولات" else if (lang == "Bengali") "টেবিল ম্যানেজমেন্ট" else text
            "Subtotal" -> if (lang == "Arabic") "المجموع الفرعي" else if (lang == "Bengali") "সাবটোটাল" else text

            "Settings Menu" -> if (lang == "Arabic") "قائمة الإعدادات" else if (lang == "Bengali") "সেটিংস মেনু" else text
            "Open Drawer" -> if (lang == "Arabic") "فتح الدرج" else if (lang == "Bengali") "ড্রয়ার খুলুন" else text
            "Total Cash Collected" -> if (lang == "Arabic") "إجمالي النقد المحصل" else if (lang == "Bengali") "মোট সংগৃহীত ক্যাশ" else text

            "Reserved" -> if (lang == "Arabic") "محجوز" else if (lang == "Bengali") "সংরক্ষিত" else text
            "Search food item or code..." -> if (lang == "Arabic") "بحث عن الوجبات أو الكود..." else if (lang == "Bengali") "খাবারের নাম বা কোড দিয়ে খুঁজুন..." else text
            "Grand Total:" -> if (lang == "Arabic") "المجموع الكلي:" else if (lang == "Bengali") "গ্র্যান্ড টোটাল:" else text
            "Online Payments" -> if (lang == "Arabic") "المدفوعات الإلكترونية" else if (lang == "Bengali") "অনলাইন পেমেন্ট" else text
            "Cash Withdrawal History Logs" -> if (lang == "Arabic") "سجل سحوبات النقدية" else if (lang == "Bengali") "ক্যাশ উইথড্রল হিস্ট্রি লগ" else text
            "All Items" -> if (lang == "Arabic") "جميع العناصر" else if (lang == "Bengali") "সব আইটেম" else text
            "Categories Setup" -> if (lang == "Arabic") "إعداد الفئات" else if (lang == "Bengali") "ক্যাটাগরি সেটআপ" else text
            "Email Address" -> if (lang == "Arabic") "البريد الإلكتروني" else if (lang == "Bengali") "ইমেইল এড্রেস" else text
            "Security & System" -> if (lang == "Arabic") "الأمان والنظام" else if (lang == "Bengali") "সিকিউরিটি ও সিস্টেম" else text
            "Branch Location / City" -> if (lang == "Arabic") "موقع الفرع / المدينة" else if (lang == "Bengali") "শাখার স্থান / শহর" else text
            "Bulk Upload / Download" -> if (lang == "Arabic") "الرفع والتنزيل الجماعي" else if (lang == "Bengali") "বাল্ক আপলোড / ডাউনলোড" else text
            "View and edit pending KOT orders or inspect completed bills" -> if (lang == "Arabic") "عرض وتعديل الطلبات القائمة ومعاينة الفواتير المكتملة" else if (lang == "Bengali") "চলতি KOT দেখুন বা সম্পন্ন বিলসমূহ পরিদর্শন করুন" else text
            "Inventory" -> if (lang == "Arabic") "المخزون" else if (lang == "Bengali") "ইনভেন্টরি" else text
            "Restaurant / Company Name" -> if (lang == "Arabic") "اسم المطعم / الشركة" else if (lang == "Bengali") "কোম্পানি / রেস্তোরাঁর নাম" else text
            "Transfer" -> if (lang == "Arabic") "نقل" else if (lang == "Bengali") "ট্রান্সফার" else text
            "Cash Drawer" -> if (lang == "Arabic") "صندوق النقد" else if (lang == "Bengali") "ক্যাশ ড্রয়ার" else text
            "Available in POS" -> if (lang == "Arabic") "متوفر في النظام" else if (lang == "Bengali") "POS এ উপলব্ধ" else text
            "Tax Collected (VAT 5%)" -> if (lang == "Arabic") "الضريبة المحصلة (5%)" else if (lang == "Bengali") "সংগৃহীত ট্যাক্স (৫%)" else text
            "Average Ticket Size" -> if (lang == "Arabic") "متوسط قيمة الفاتورة" else if (lang == "Bengali") "গড় টিকিট সাইজ" else text
            "Veg Only" -> if (lang == "Arabic") "نباتي فقط" else if (lang == "Bengali") "ভেজ অনলি" else text
            "Dine-In" -> if (lang == "Arabic") "محلي" else if (lang == "Bengali") "ডাইন-ইন" else text
            "Tax & Pricing Setup" -> if (lang == "Arabic") "إعدادات الضريبة والأسعار" else if (lang == "Bengali") "ট্যাক্স ও প্রাইসিং সেটআপ" else text
            "Orders History & Active KOT Management" -> if (lang == "Arabic") "سجل الطلبات وإدارة المطبخ المباشرة" else if (lang == "Bengali") "অর্ডার হিস্ট্রি ও সক্রিয় KOT পরিচালনা" else text
            "Sales & Analytics Overview" -> if (lang == "Arabic") "نظرة عامة على المبيعات والتحليلات" else if (lang == "Bengali") "সেলস ও অ্যানালিটিক্স ওভারভিউ" else text
            "Multi-Printer Setup" -> if (lang == "Arabic") "إعداد الطابعات المتعددة" else if (lang == "Bengali") "মাল্টি-প্রিন্টার সেটআপ" else text
            "Orders & KOT" -> if (lang == "Arabic") "الطلبات والمطبخ" else if (lang == "Bengali") "অর্ডার ও KOT" else text
            "Menu & Order Entry" -> if (lang == "Arabic") "قائمة الطعام والطلبات" else if (lang == "Bengali") "মেনু ও অর্ডার এন্ট্রি" else text
            "Add New Food Item" -> if (lang == "Arabic") "إضافة عنصر جديد" else if (lang == "Bengali") "নতুন খাবার আইটেম যুক্ত করুন" else text
            "Cash Payments" -> if (lang == "Arabic") "المبيعات النقدية" else if (lang == "Bengali") "ক্যাশ পেমেন্ট" else text
            "Current Bill & Checkout" -> if (lang == "Arabic") "الفاتورة الحالية والدفع" else if (lang == "Bengali") "বর্তমান বিল ও চেকআউট" else text
            "Available" -> if (lang == "Arabic") "متاح" else if (lang == "Bengali") "ফাঁকা" else text
            "Store Expenses" -> if (lang == "Arabic") "مصاريف المتجر" else if (lang == "Bengali") "স্টোর খরচ" else text
            "Dashboard" -> if (lang == "Arabic") "لوحة القيادة" else if (lang == "Bengali") "ড্যাশবোর্ড" else text
            "Pending Orders" -> if (lang == "Arabic") "الطلبات المعلقة" else if (lang == "Bengali") "পেন্ডিং অর্ডার" else text
            "Restaurant Profile" -> if (lang == "Arabic") "ملف المطعم" else if (lang == "Bengali") "রেস্তোরাঁ প্রোফাইল" else text
            "Takeaway" -> if (lang == "Arabic") "سفري" else if (lang == "Bengali") "টেকঅ্যাওয়ে" else text
            "Drawer" -> if (lang == "Arabic") "الدرج" else if (lang == "Bengali") "ড্রয়ার" else text
            "Print KOT" -> if (lang == "Arabic") "طباعة KOT" else if (lang == "Bengali") "প্রিন্ট KOT" else text
            "Paid & Completed" -> if (lang == "Arabic") "المدفوعة والمكتملة" else if (lang == "Bengali") "পেইড ও সম্পন্ন" else text
            "Occupied" -> if (lang == "Arabic") "مشغول" else if (lang == "Bengali") "ব্যস্ত" else text
            "Online Pay" -> if (lang == "Arabic") "دفع إلكتروني" else if (lang == "Bengali") "অনলাইন পে" else text
            "Receipt Footer Note" -> if (lang == "Arabic") "ملاحظة أسفل الفاتورة" else if (lang == "Bengali") "রসিদের নিচের বার্তা" else text
            "Vacant" -> if (lang == "Arabic") "شاغرة" else if (lang == "Bengali") "খালি" else text
            "Settings" -> if (lang == "Arabic") "الإعدادات" else if (lang == "Bengali") "সেটিংস" else text
            "Day" -> if (lang == "Arabic") "يوم" else if (lang == "Bengali") "দিন" else text
            "Year" -> if (lang == "Arabic") "سنة" else if (lang == "Bengali") "বছর" else text
            "Comprehensive revenue, order volume & payment mode reports" -> if (lang == "Arabic") "تقارير شاملة للإيرادات وحجم الطلبات وطرق الدفع" else if (lang == "Bengali") "রাজস্ব, অর্ডার সংখ্যা এবং পেমেন্ট রিপোর্ট" else text

            "Cash, No Bill" -> if (lang == "Arabic") "نقداً بدون فاتورة" else if (lang == "Bengali") "ক্যাশ, বিল ছাড়া" else text
            "Download PDF Report" -> if (lang == "Arabic") "تحميل التقرير PDF" else if (lang == "Bengali") "পিডিএফ রিপোর্ট ডাউনলোড" else text
            "Edit Order" -> if (lang == "Arabic") "تعديل الطلب" else if (lang == "Bengali") "অর্ডার এডিট করুন" else text
            "Return" -> if (lang == "Arabic") "إرجاع" else if (lang == "Bengali") "রিটার্ন" else text
            "From" -> if (lang == "Arabic") "من" else if (lang == "Bengali") "শুরু" else text
            "Net Cash in Drawer" -> if (lang == "Arabic") "صافي النقد في الصندوق" else if (lang == "Bengali") "ক্যাশ ড্রয়ারের নিট ব্যালেন্স" else text
            "RETURN" -> if (lang == "Arabic") "مرتجع" else if (lang == "Bengali") "রিটার্ন" else text
            "Withdraw Cash Now" -> if (lang == "Arabic") "سحب نقد الآن" else if (lang == "Bengali") "এখনই ক্যাশ উইথড্র করুন" else text
            "Food Items List" -> if (lang == "Arabic") "قائمة عناصر الطعام" else if (lang == "Bengali") "খাবারের আইটেম লিস্ট" else text
            "Owner Cash Withdrawals" -> if (lang == "Arabic") "سحوبات المالك النقدية" else if (lang == "Bengali") "মালিকের ক্যাশ উইথড্র" else text
            "Non-Veg" -> if (lang == "Arabic") "غير نباتي" else if (lang == "Bengali") "নন-ভেজ" else text
            "Out of Stock" -> if (lang == "Arabic") "نفذت الكمية" else if (lang == "Bengali") "স্টক শেষ" else text
            "To" -> if (lang == "Arabic") "إلى" else if (lang == "Bengali") "শেষ" else text
            "Owner Cash Withdrawal / Payout" -> if (lang == "Arabic") "سحب نقدية للمالك" else if (lang == "Bengali") "মালিকের ক্যাশ উইথড্র / পেআউট" else text
            "Close" -> if (lang == "Arabic") "إغلاق" else if (lang == "Bengali") "বন্ধ করুন" else text
            "Today" -> if (lang == "Arabic") "اليوم" else if (lang == "Bengali") "আজ" else text
            "Product & Inventory Management" -> if (lang == "Arabic") "إدارة المنتجات والمخزون" else if (lang == "Bengali") "পণ্য ও ইনভেন্টরি ম্যানেজমেন্ট" else text

            else -> text
        }
    }

    /**
     * Maps a bottom-navigation tab to its display label. It does not go through get or
     * LocalizationExtra, so a tab label changed here is not affected by the phrase tables, and the
     * reverse. English and any unsupported language both fall to the else branch and use
     * tab.label.
     */
    fun getNavTabLabel(tab: NavTab, lang: String): String {
        return when {
            // Each inner when is an expression over the enum without an else, so the compiler
            // requires every NavTab constant to be covered. Adding a new tab will not compile
            // until both the Arabic and Bengali branches list it.
            lang == "Arabic" -> when (tab) {
                NavTab.DASHBOARD -> "لوحة القيادة"
                NavTab.ORDERS -> "الطلبات والمطبخ"
                NavTab.REPORTS -> "التقارير"
                NavTab.INVENTORY -> "المخزون"
                NavTab.OFFERS -> "العروض"
                NavTab.SETTINGS -> "الإعدادات"
            }
            lang == "Bengali" -> when (tab) {
                NavTab.DASHBOARD -> "ড্যাশবোর্ড"
                NavTab.ORDERS -> "অর্ডার ও KOT"
                NavTab.REPORTS -> "রিপোর্ট"
                NavTab.INVENTORY -> "ইনভেন্টরি"
                NavTab.OFFERS -> "অফার"
                NavTab.SETTINGS -> "সেটিংস"
            }
            else -> tab.label
        }
    }

    /**
     * Picks a display name for a menu item. An Arabic name stored on the item takes priority over
     * the built-in table, so per-item data can override or extend the fixed translations. A blank
     * nameAr, Bengali, or any other language falls back to getItemName on the English name. For
     * example, an item named "Chicken Mandi" with an empty nameAr in Arabic gets the table entry.
     * The same item in Bengali ignores nameAr entirely.
     */
    fun itemName(item: MenuItem, lang: String): String = when {
        lang == "Arabic" && item.nameAr.isNotBlank() -> item.nameAr
        else -> getItemName(item.name, lang)
    }

    /**
     * Same precedence as itemName, applied to categories: a non-blank stored Arabic name wins only
     * when lang is Arabic. Every other case goes to getCategoryName on the English category name.
     */
    fun categoryName(cat: Category, lang: String): String = when {
        lang == "Arabic" && cat.nameAr.isNotBlank() -> cat.nameAr
        else -> getCategoryName(cat.name, lang)
    }

    /**
     * Translates a category name through its own table, separate from get. It does not consult
     * LocalizationExtra and has no blank-input check, though a blank name falls to else and comes
     * back unchanged. An unknown category or language returns catName as given.
     */
    fun getCategoryName(catName: String, lang: String): String {
        // English returns the stored name directly without scanning the table.
        if (lang == "English") return catName
        // Some keys share a translation: "Drinks & Juices" and "Drinks" are listed in one branch.
        // "Pizza & Pasta" yields the same strings as "Pizza", and "Burgers" the same as "Wraps &
        // Burgers". As a result, two differently named categories can show the same label in
        // Arabic or Bengali.
        return when (catName) {
            "Wraps & Burgers" -> if (lang == "Arabic") "برجر ووجبات" else if (lang == "Bengali") "বার্গার" else catName
            "Drinks & Juices", "Drinks" -> if (lang == "Arabic") "مشروبات وعصائر" else if (lang == "Bengali") "ড্রিংকস ও জুস" else catName
            "Rice & Biryani" -> if (lang == "Arabic") "أرز وبرياني" else if (lang == "Bengali") "রাইস ও বিরিয়ানি" else catName
            "Appetizers" -> if (lang == "Arabic") "مقبلات" else if (lang == "Bengali") "অ্যাপেটাইজার" else catName
            "All Items" -> if (lang == "Arabic") "الكل" else if (lang == "Bengali") "সব আইটেম" else catName
            "Pizza" -> if (lang == "Arabic") "بيتزا" else if (lang == "Bengali") "পিজ্জা" else catName
            "Grills & Kebabs" -> if (lang == "Arabic") "مشاوي وكباب" else if (lang == "Bengali") "গ্রিল ও কাবাব" else catName
            "Desserts" -> if (lang == "Arabic") "حلويات" else if (lang == "Bengali") "ডেজার্ট ও মিষ্টি" else catName
            "Pizza & Pasta" -> if (lang == "Arabic") "بيتزا" else if (lang == "Bengali") "পিজ্জা" else catName
            "Burgers" -> if (lang == "Arabic") "برجر ووجبات" else if (lang == "Bengali") "বার্গার" else catName
            else -> catName
        }
    }

    /**
     * Translates a menu item's English name through a fixed table of dish names, and is also the
     * fallback used by itemName. Matching is exact, so a name with different spacing, case or
     * piece count, such as a change to "(4 pcs)", falls to else and is shown untranslated.
     */
    fun getItemName(itemName: String, lang: String): String {
        // English skips the lookup and returns the stored name.
        if (lang == "English") return itemName
        // Case-sensitive equality on the full name: the first matching branch supplies the Arabic
        // or Bengali name. Any other language returns itemName, as does a name not listed.
        return when (itemName) {
            "Kunafa with Cream" -> if (lang == "Arabic") "كنافة بالقشطة" else if (lang == "Bengali") "কুনাফা উইথ ক্রিম" else itemName
            "Um Ali Dessert" -> if (lang == "Arabic") "أم علي" else if (lang == "Bengali") "উম আলী ডেজার্ট" else itemName
            "Crispy Chicken Wrap" -> if (lang == "Arabic") "راب دجاج مقرمش" else if (lang == "Bengali") "ক্রিস্পি চিকেন র‍্যাপ" else itemName
            "Mixed Grill Platter" -> if (lang == "Arabic") "مشاوي مشكلة" else if (lang == "Bengali") "মিক্সড গ্রিল প্লাটার" else itemName
            "Chicken Tikka Grill" -> if (lang == "Arabic") "دجاج تيكا مشوي" else if (lang == "Bengali") "চিকেন টিক্কা গ্রিল" else itemName
            "Chicken Mandi" -> if (lang == "Arabic") "دجاج مندي" else if (lang == "Bengali") "চিকেন মান্দি" else itemName
            "Mutton Mandi" -> if (lang == "Arabic") "لحم مندي" else if (lang == "Bengali") "মাটন মান্দি" else itemName
            "Fattoush Salad" -> if (lang == "Arabic") "سلطة فتوش" else if (lang == "Bengali") "ফাত্তুস সালাদ" else itemName
            "Hummus with Pita" -> if (lang == "Arabic") "حمص مع خبز" else if (lang == "Bengali") "হুমমুস উইথ পিটা" else itemName
            "Falafel Roll" -> if (lang == "Arabic") "ساندويتش فلافل" else if (lang == "Bengali") "ফালাফেল রোল" else itemName
            "Samboosa Cheese (4 pcs)" -> if (lang == "Arabic") "سمبوسة جبن (4 قطع)" else if (lang == "Bengali") "সাম্বুসা চিজ (৪ পিস)" else itemName
            "Fresh Mint Lemonade" -> if (lang == "Arabic") "عصير ليمون بالنعناع" else if (lang == "Bengali") "ফ্রেশ মিন্ট লেমনেড" else itemName
            "Avocado Smoothie" -> if (lang == "Arabic") "عصير أفوكادو سموذي" else if (lang == "Bengali") "অ্যাভোকাডো স্মুদি" else itemName
            "Margherita Pizza" -> if (lang == "Arabic") "بيتزا مارغريتا" else if (lang == "Bengali") "মার্গেরিটা পিজ্জা" else itemName
            "BBQ Chicken Pizza" -> if (lang == "Arabic") "بيتزا دجاج باربكيو" else if (lang == "Bengali") "বারবিকিউ চিকেন পিজ্জা" else itemName
            else -> itemName
        }
    }

}
