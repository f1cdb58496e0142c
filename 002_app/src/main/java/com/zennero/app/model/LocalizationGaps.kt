/*
 * Feeds a fixed table of user-interface phrases to a callback the caller supplies, one call per
 * phrase, with the English text first, then Arabic, then Bengali. The object keeps no state and
 * builds no collection of its own, so whatever stores or looks up these strings lives in the
 * callback passed to load. Entries are delivered synchronously and in the order written, grouped
 * by screen area with blank lines. Calling load twice simply repeats every call. Each English key
 * appears once in this table, although several different keys share an identical Arabic or Bengali
 * value.
 */
package com.zennero.app.model

/**
 * Arabic and Bengali translations for English UI strings, passed to [load]'s `t` callback.
 */
internal object LocalizationGaps {

    /**
     * Returns only after every entry has been passed to t. Nothing is buffered, so the callback
     * sees each triple as soon as its line runs. If t throws partway, the entries after that line
     * are never delivered, and the ones before it have already reached the caller. Argument order
     * matters because all three parameters are plain strings: swapping the Arabic and Bengali
     * positions in a call would still compile and would deliver the wrong language.
     */
    fun load(
        t: (String, String, String) -> Unit,
        p: (String, String, String) -> Unit,
    ) {
        // Cash drawer entries. The English text is what ties an entry to its screen wording.
        // Changing its capitals or punctuation therefore sends a different string to t rather than
        // editing the old one. For example, "Cash In / Cash Out History" is a separate key from
        // "Cash In".
        t("Add Cash to Drawer", "إضافة نقد إلى الدرج", "ড্রয়ারে ক্যাশ যোগ করুন")
        t("Cash In", "إيداع نقدي", "ক্যাশ ইন")
        t("Cash Out", "سحب نقدي", "ক্যাশ আউট")
        t("Cash In / Cash Out History", "سجل الإيداع / السحب النقدي", "ক্যাশ ইন / আউট হিস্ট্রি")
        t("Change", "الباقي", "ফেরত")
        t("Change payment", "تغيير طريقة الدفع", "পেমেন্ট পরিবর্তন")
        // Shares its Arabic value with "Change payment" above. The two keys deliver the same
        // Arabic string, while their Bengali values differ.
        t("Change payment method", "تغيير طريقة الدفع", "পেমেন্ট পদ্ধতি পরিবর্তন")
        t("Note (e.g. Opening float, Change from bank)", "ملاحظة (مثل: رصيد الافتتاح، فكة من البنك)", "নোট (যেমন: শুরুর ক্যাশ, ব্যাংক থেকে খুচরা)")
        t("NOTES & COINS", "الأوراق والعملات المعدنية", "নোট ও কয়েন")
        // The currency code OMR stays in Latin letters in every language, so all three strings
        // share that token. The same holds for the sample amount 12.500 two lines below, which
        // keeps its three digits after the point in each translation.
        t("Total to take out (OMR) — type it here or count below", "الإجمالي المراد سحبه (OMR) — اكتبه هنا أو عدّ بالأسفل", "মোট তুলতে হবে (OMR) — এখানে লিখুন বা নিচে গুনুন")
        t("Type the amount, or tap a note / coin box. Use the small keypad below.", "اكتب المبلغ، أو اضغط على ورقة / عملة. استخدم لوحة الأرقام الصغيرة بالأسفل.", "টাকার পরিমাণ লিখুন, বা নোট / কয়েনে চাপ দিন। নিচের ছোট কিপ্যাড ব্যবহার করুন।")
        t("tap and type, e.g. 12.500", "اضغط واكتب، مثال 12.500", "চাপ দিয়ে লিখুন, যেমন 12.500")

        // Menu, category and inventory labels. "Item" and "ITEMS" are separate keys that differ
        // only in case and number, yet both deliver the same Bengali string. The two sub-category
        // entries further down also share one Bengali value.
        t("Amount", "المبلغ", "পরিমাণ")
        t("Category", "الفئة", "ক্যাটাগরি")
        t("Item", "الصنف", "আইটেম")
        t("ITEMS", "الأصناف", "আইটেম")
        t("Photo", "صورة", "ছবি")
        t("Description (optional)", "الوصف (اختياري)", "বিবরণ (ঐচ্ছিক)")
        t("New sub-category", "فئة فرعية جديدة", "নতুন সাব-ক্যাটাগরি")
        t("Sub-categories (optional)", "فئات فرعية (اختياري)", "সাব-ক্যাটাগরি (ঐচ্ছিক)")
        t("Sub-category (optional)", "فئة فرعية (اختياري)", "সাব-ক্যাটাগরি (ঐচ্ছিক)")
        t("No categories yet. Add them in Inventory first.", "لا توجد فئات بعد. أضفها من المخزون أولاً.", "এখনও কোনো ক্যাটাগরি নেই। আগে ইনভেন্টরিতে যোগ করুন।")
        t("Veg", "نباتي", "ভেজ")
        t("This kitchen makes", "هذا المطبخ يُحضّر", "এই কিচেন বানায়")
        t("Item not on the menu any more", "الصنف لم يعد في القائمة", "আইটেমটি আর মেনুতে নেই")
        t("Discount %", "الخصم %", "ডিসকাউন্ট %")
        t("No item discounts yet.", "لا توجد خصومات على الأصناف بعد.", "এখনও কোনো আইটেম ডিসকাউন্ট নেই।")
        t("Remove expired", "حذف المنتهية", "মেয়াদ শেষ মুছুন")
        t("STORE PURCHASE ORDER", "أمر شراء المتجر", "স্টোর ক্রয় অর্ডার")
        // Unit labels for purchase orders. The hint in the second multi-line entry below refers to
        // these same three words: Fridge, Box and Kilo.
        t("Fridge", "ثلاجة", "ফ্রিজ")
        t("Box", "صندوق", "বক্স")
        t("Kilo", "كيلو", "কেজি")
        t("pcs", "قطعة", "পিস")
        // Spread across several lines only for length; it is still a single three-string call. The
        // escaped quotes inside the Arabic text become literal quote characters in the delivered
        // string. The Bengali text leaves the word Add untranslated.
        t(
            "Nothing added yet. Press Add on an item at the left and it appears here.",
            "لم تتم إضافة شيء بعد. اضغط \"إضافة\" على صنف في اليسار ليظهر هنا.",
            "এখনও কিছু যোগ হয়নি। বাঁ দিকের আইটেমে Add চাপুন, এখানে দেখাবে।",
        )
        t(
            "Type the Fridge, Box or Kilo you need, then press Add.",
            "اكتب عدد الثلاجات أو الصناديق أو الكيلوات المطلوبة ثم اضغط إضافة.",
            "প্রয়োজনীয় ফ্রিজ, বক্স বা কেজি লিখে Add চাপুন।",
        )
        t("Order list", "قائمة الطلبات", "অর্ডার তালিকা")
        t("Send", "إرسال", "পাঠান")
        t("Print report", "طباعة التقرير", "রিপোর্ট প্রিন্ট")
        t("Print bill when paid", "طباعة الفاتورة عند الدفع", "পেমেন্টের সময় বিল প্রিন্ট")
        t("Table: kitchen ticket only", "الطاولة: تذكرة المطبخ فقط", "টেবিল: শুধু কিচেন টিকিট")
        t("Show tables", "إظهار الطاولات", "টেবিল দেখান")
        t("Tables full page", "الطاولات بصفحة كاملة", "টেবিল পূর্ণ পাতা")
        t("Type the cash given and the card amount when paying", "اكتب المبلغ النقدي المدفوع ومبلغ البطاقة عند الدفع", "পেমেন্টের সময় ক্যাশ দেওয়া ও কার্ডের টাকা লিখুন")
        t("Car Delivery tab", "تبويب توصيل السيارة", "কার ডেলিভারি ট্যাব")
        t("Dine-In tab", "تبويب الأكل في المطعم", "ডাইন-ইন ট্যাব")
        // Payment and printing shortcuts. The function key in parentheses, such as F4, is copied
        // unchanged into both translations, so the key hint reads the same in every language. The
        // abbreviation KOT in the Print KOT entry is likewise kept as is.
        t("Card Pay (F4)", "الدفع بالبطاقة (F4)", "কার্ড পে (F4)")
        t("Cash + Bill (F2)", "نقدًا + فاتورة (F2)", "ক্যাশ + বিল (F2)")
        t("Cash, No Bill (F3)", "نقدًا بدون فاتورة (F3)", "ক্যাশ, বিল ছাড়া (F3)")
        t("Credit / Due (F10)", "آجل / مستحق (F10)", "বাকি / ডিউ (F10)")
        t("Online Pay (F5)", "دفع إلكتروني (F5)", "অনলাইন পে (F5)")
        t("Open Drawer (F6)", "فتح الدرج (F6)", "ড্রয়ার খুলুন (F6)")
        t("Print Bill (F11)", "طباعة الفاتورة (F11)", "বিল প্রিন্ট (F11)")
        t("Print KOT (F1)", "طباعة KOT (F1)", "প্রিন্ট KOT (F1)")
        t("Unpaid orders bar", "شريط الطلبات غير المدفوعة", "অপরিশোধিত অর্ডার বার")
        t("Walk-in customer", "عميل عابر", "ওয়াক-ইন কাস্টমার")
        t("WhatsApp Bill", "فاتورة واتساب", "হোয়াটসঅ্যাপ বিল")
        t("Yesterday", "أمس", "গতকাল")
        // Approval and PIN prompts. "Manager / Admin PIN" and "Manager / Owner PIN" are two
        // different keys with different translations, so editing one never changes what the other
        // delivers.
        t("Manager / Admin PIN", "رمز المدير / المشرف", "ম্যানেজার / অ্যাডমিন পিন")
        t("Manager approval to void", "موافقة المدير للإلغاء", "বাতিলের জন্য ম্যানেজারের অনুমতি")
        t("Manager PIN for discounts", "رمز المدير للخصومات", "ডিসকাউন্টের জন্য ম্যানেজার পিন")
        t("Return / Cancel bill", "إرجاع / إلغاء الفاتورة", "রিটার্ন / বিল বাতিল")
        t("IP Cameras page", "صفحة كاميرات IP", "আইপি ক্যামেরা পেজ")
        t("Waiter: cancel order needs PIN", "إلغاء الطلب من النادل يحتاج رمزًا سريًا", "ওয়েটারের অর্ডার বাতিলে পিন লাগবে")
        t("Manager / Owner PIN", "رمز المدير / المالك", "ম্যানেজার / মালিকের পিন")
        t(
            "A waiter cannot cancel an order or take back items alone. Ask the owner or a manager to type their PIN.",
            "لا يمكن للنادل إلغاء طلب أو إرجاع أصناف بمفرده. اطلب من المالك أو المدير كتابة رمزه السري.",
            "ওয়েটার একা অর্ডার বাতিল বা আইটেম ফেরত দিতে পারে না। মালিক বা ম্যানেজারকে তাদের পিন লিখতে বলুন।",
        )
        t("PIN", "الرمز السري", "পিন")
        t("Wrong PIN", "رمز خاطئ", "ভুল পিন")
        t("Allow", "سماح", "অনুমতি দিন")
        // Settings labels for network sync, print quality, graphics reset and backup.
        t("Fix Wi-Fi sync", "إصلاح مزامنة الواي فاي", "ওয়াই-ফাই সিংক ঠিক করুন")
        t("Wi-Fi sync with phones", "مزامنة الواي فاي مع الهواتف", "ফোনের সাথে ওয়াই-ফাই সিংক")
        t("Print phone orders on THIS PC", "طباعة طلبات الهاتف على هذا الجهاز", "ফোনের অর্ডার এই পিসিতে প্রিন্ট")
        t("Print quality", "جودة الطباعة", "প্রিন্টের মান")
        t("Smooth (no stripes)", "ناعم (بدون خطوط)", "স্মুথ (দাগ ছাড়া)")
        t("Standard", "عادي", "স্ট্যান্ডার্ড")
        t("Reset graphics", "إعادة ضبط الرسومات", "গ্রাফিক্স রিসেট")
        t("Menu & Backup", "القائمة والنسخ الاحتياطي", "মেনু ও ব্যাকআপ")
        t("WhatsApp", "واتساب", "হোয়াটসঅ্যাপ")
        t("WhatsApp bill sharing", "مشاركة الفاتورة عبر واتساب", "হোয়াটসঅ্যাপে বিল পাঠানো")
        // Bill date dialog labels.
        t("Set Bill Date", "تحديد تاريخ الفاتورة", "বিলের তারিখ ঠিক করুন")
        t("Use today", "استخدم اليوم", "আজকের তারিখ নিন")
        t("Move this bill to:", "نقل هذه الفاتورة إلى:", "এই বিল সরান:")
        t("Nothing on these days.", "لا شيء في هذه الأيام.", "এই দিনগুলোতে কিছু নেই।")
        t("Chef", "الشيف", "শেফ")
        t("Connect", "اتصال", "কানেক্ট")
        t("Port", "المنفذ", "পোর্ট")
        t("Name (e.g. Cashier, Door)", "الاسم (مثل: الكاشير، الباب)", "নাম (যেমন: ক্যাশিয়ার, দরজা)")
        t("Name (e.g. Front door)", "الاسم (مثل: الباب الأمامي)", "নাম (যেমন: সামনের দরজা)")
        t("Use", "استخدام", "ব্যবহার")

        // Delivery screen entries. The sample order number 12 keeps the same digits in all three
        // strings.
        t("Add order", "إضافة طلب", "অর্ডার যোগ করুন")
        t("Bill / order number (e.g. 12)", "رقم الفاتورة / الطلب (مثل 12)", "বিল / অর্ডার নম্বর (যেমন 12)")
        t("Customer / place", "العميل / المكان", "কাস্টমার / জায়গা")
        t("Mark delivered", "تم التسليم", "ডেলিভারি হয়েছে")
        t("No bill with that number.", "لا توجد فاتورة بهذا الرقم.", "ওই নম্বরের কোনো বিল নেই।")
        t("No delivery men yet. Add the first one below.", "لا يوجد موظفو توصيل بعد. أضف أول واحد بالأسفل.", "এখনও কোনো ডেলিভারি ম্যান নেই। নিচে প্রথমজনকে যোগ করুন।")
        t("No orders yet. Send one from the POS, or add one above.", "لا توجد طلبات بعد. أرسل واحدًا من نقطة البيع أو أضف واحدًا بالأعلى.", "এখনও কোনো অর্ডার নেই। POS থেকে পাঠান বা উপরে যোগ করুন।")
        t("Remove this delivery man", "حذف موظف التوصيل هذا", "এই ডেলিভারি ম্যানকে সরান")
        t("Tap for details", "اضغط للتفاصيل", "বিস্তারিত দেখতে চাপুন")
        t("Yes, remove", "نعم، احذف", "হ্যাঁ, সরান")

        // Kitchen and waiter screen messages. Menu paths such as Settings > User Management are
        // translated part by part but keep the > separator.
        t("Kitchen", "المطبخ", "কিচেন")
        t("Not ready yet", "غير جاهز بعد", "এখনও তৈরি নয়")
        t(
            "No orders waiting. New orders from the waiters appear here by themselves.",
            "لا توجد طلبات منتظرة. تظهر هنا تلقائيًا الطلبات الجديدة من النُدُل.",
            "কোনো অর্ডার অপেক্ষায় নেই। ওয়েটারদের নতুন অর্ডার নিজে থেকেই এখানে আসবে।",
        )
        t("No waiters added yet (Settings > User Management).", "لم تتم إضافة نُدُل بعد (الإعدادات > إدارة المستخدمين).", "এখনও কোনো ওয়েটার যোগ হয়নি (সেটিংস > ইউজার ম্যানেজমেন্ট)।")
        t("No pending bills.", "لا توجد فواتير معلقة.", "কোনো পেন্ডিং বিল নেই।")
        t("Open", "فتح", "খুলুন")
        t("Sent to kitchen", "أُرسل إلى المطبخ", "কিচেনে পাঠানো হয়েছে")
        t("Order", "الطلب", "অর্ডার")
        t("Undo", "تراجع", "আগের অবস্থায়")
        t("Delete this online order?", "حذف هذا الطلب الإلكتروني؟", "এই অনলাইন অর্ডার মুছবেন?")
        t("From the menu link and offers. Phone and location are saved here.", "من رابط القائمة والعروض. يتم حفظ الهاتف والموقع هنا.", "মেনু লিঙ্ক ও অফার থেকে। ফোন ও লোকেশন এখানে সেভ থাকে।")
        t("Search name, phone, location or dish…", "ابحث بالاسم أو الهاتف أو الموقع أو الطبق…", "নাম, ফোন, লোকেশন বা খাবার খুঁজুন…")

        // Link sharing, package and sales chart labels.
        t("Colours", "الألوان", "রং")
        t("Copy link", "نسخ الرابط", "লিঙ্ক কপি")
        t("Share on WhatsApp", "مشاركة عبر واتساب", "হোয়াটসঅ্যাপে শেয়ার")
        t("Stop", "إيقاف", "বন্ধ করুন")
        t("Packages", "الباقات", "প্যাকেজ")
        t("No sales yet — bars appear here as orders are paid", "لا توجد مبيعات بعد — تظهر الأعمدة هنا عند دفع الطلبات", "এখনও বিক্রি নেই — অর্ডার পেমেন্ট হলে বার এখানে দেখাবে")

        // E-mail and contact settings.
        t("Check the inbox (and the spam folder).", "تحقق من البريد الوارد (ومجلد الرسائل غير المرغوب فيها).", "ইনবক্স (এবং স্প্যাম ফোল্ডার) দেখুন।")
        t("Main e-mail (optional)", "البريد الإلكتروني الرئيسي (اختياري)", "প্রধান ইমেইল (ঐচ্ছিক)")
        t("New e-mail address", "عنوان بريد إلكتروني جديد", "নতুন ইমেইল ঠিকানা")
        t("No address yet. Add one below.", "لا يوجد عنوان بعد. أضف واحدًا بالأسفل.", "এখনও কোনো ঠিকানা নেই। নিচে যোগ করুন।")
        t("Saved on this device. Used when a report or purchase order is sent by WhatsApp.", "محفوظ على هذا الجهاز. يُستخدم عند إرسال تقرير أو أمر شراء عبر واتساب.", "এই ডিভাইসে সেভ আছে। হোয়াটসঅ্যাপে রিপোর্ট বা ক্রয় অর্ডার পাঠাতে ব্যবহার হয়।")
        t("Nothing sent yet. Reports will be listed here.", "لم يُرسل شيء بعد. ستُدرج التقارير هنا.", "এখনও কিছু পাঠানো হয়নি। রিপোর্ট এখানে তালিকাভুক্ত হবে।")
        // Status and confirmation messages shown after an action. Each is a full sentence with its
        // own ending punctuation in every language.
        t("Ask the owner or a manager to check the unpaid orders.", "اطلب من المالك أو المدير مراجعة الطلبات غير المدفوعة.", "মালিক বা ম্যানেজারকে অপরিশোধিত অর্ডার দেখতে বলুন।")
        t("Category removed from this branch.", "تمت إزالة الفئة من هذا الفرع.", "এই শাখা থেকে ক্যাটাগরি সরানো হয়েছে।")
        t("Choose the items and type a percent.", "اختر الأصناف واكتب النسبة المئوية.", "আইটেম বেছে শতকরা হার লিখুন।")
        t("Connected to the shop PC over Wi-Fi — orders sync even without internet.", "متصل بجهاز المتجر عبر الواي فاي — تتم مزامنة الطلبات حتى بدون إنترنت.", "ওয়াই-ফাইয়ে দোকানের পিসির সাথে যুক্ত — ইন্টারনেট ছাড়াও অর্ডার সিংক হয়।")
        t("Food item removed from this branch.", "تمت إزالة الصنف من هذا الفرع.", "এই শাখা থেকে খাবারের আইটেম সরানো হয়েছে।")
        t("No orders to print.", "لا توجد طلبات للطباعة.", "প্রিন্ট করার মতো অর্ডার নেই।")
        t("No printer is set up.", "لم يتم إعداد أي طابعة.", "কোনো প্রিন্টার সেট করা নেই।")
        t("Order cancelled: the kitchen was told, the table is free and it is listed in Reports under Cancelled.", "تم إلغاء الطلب: أُبلغ المطبخ، والطاولة متاحة، ويظهر في التقارير ضمن الملغاة.", "অর্ডার বাতিল: কিচেনকে জানানো হয়েছে, টেবিল খালি, আর রিপোর্টের বাতিল অংশে দেখা যাবে।")
        t("Order removed from his list.", "تمت إزالة الطلب من قائمته.", "অর্ডারটি তার তালিকা থেকে সরানো হয়েছে।")
        t("Pending bill removed", "تمت إزالة الفاتورة المعلقة", "পেন্ডিং বিল সরানো হয়েছে")
        t("Slip sent to the printer.", "تم إرسال الإيصال إلى الطابعة.", "স্লিপ প্রিন্টারে পাঠানো হয়েছে।")
        t("This bill is empty already", "هذه الفاتورة فارغة بالفعل", "এই বিল আগে থেকেই খালি")
        t("This order has no saved item details, so it can't be paid from here.", "ليس لهذا الطلب تفاصيل أصناف محفوظة، لذا لا يمكن دفعه من هنا.", "এই অর্ডারের আইটেমের তথ্য সেভ নেই, তাই এখান থেকে পেমেন্ট করা যাবে না।")
        // "Colour" is the singular of "Colours" above. Both deliver the same Bengali string but
        // different Arabic ones, so they cannot be merged into one key without changing the Arabic
        // text for one of them.
        t("Colour", "اللون", "রং")
        t("Logo background", "خلفية الشعار", "লোগো ব্যাকগ্রাউন্ড")
        t("Mode", "الوضع", "মোড")
    }
}
