/*
 * Supplies the user-facing text for the point-of-sale screens, receipts and settings in English,
 * Arabic or Bengali. Each function takes the language to show and picks a literal with a when
 * expression. Some functions also take a value, such as points, a rate, a name or a date, and
 * insert it into the text unchanged, so formatting of numbers and dates is left to the caller.
 * Nothing is stored between calls, so callers pass the current language every time, and a language
 * switch takes effect on the next call. storeName is the only function that chooses between two
 * passed-in values rather than between literals, falling back from the Arabic name to the English
 * one.
 */
package com.velrovel.souqpulse.utils

/**
 * A stateless singleton. Every when expression below names all three languages and has no else
 * branch, so adding a language value makes each function fail to compile until it gets its own
 * text.
 */
object AppStrings {
    /**
     * Chooses which configured store name to show rather than translating one; both names are
     * passed in on each call, so this function never reads settings itself.
     */
    fun storeName(lang: AppLanguage, settingsStoreNameEn: String, settingsStoreNameAr: String): String = when (lang) {
        AppLanguage.ENGLISH -> settingsStoreNameEn
        // ifBlank treats an empty or whitespace-only string as missing. With an Arabic name of "
        // " and an English name of "Main Store", Arabic mode shows "Main Store".
        AppLanguage.ARABIC -> settingsStoreNameAr.ifBlank { settingsStoreNameEn }
        // Bengali has no store-name field of its own and always uses the English name, even when
        // it is blank. The English branch likewise has no fallback.
        AppLanguage.BENGALI -> settingsStoreNameEn
    }

    /**
     * A plain label: it returns a fixed literal for the language and takes no other input, like
     * most functions from here down, with the return type inferred as String.
     */
    fun settingsTitle(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Settings"
        AppLanguage.ARABIC -> "الإعدادات"
        AppLanguage.BENGALI -> "সেটিংস"
    }
    
    fun tabPrinter(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Printer"
        AppLanguage.ARABIC -> "الطابعة"
        AppLanguage.BENGALI -> "প্রিন্টার"
    }
    
    fun tabProfile(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Profile"
        AppLanguage.ARABIC -> "الملف الشخصي"
        AppLanguage.BENGALI -> "প্রোফাইল"
    }
    
    fun tabStoreTax(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Store & Tax"
        AppLanguage.ARABIC -> "المتجر والضريبة"
        AppLanguage.BENGALI -> "স্টোর এবং ট্যাক্স"
    }
    
    fun tabInventory(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Inventory"
        AppLanguage.ARABIC -> "المخزون"
        AppLanguage.BENGALI -> "ইনভেন্টরি"
    }
    
    fun save(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Save"
        AppLanguage.ARABIC -> "حفظ"
        AppLanguage.BENGALI -> "সংরক্ষণ করুন"
    }
    
    fun cancel(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Cancel"
        AppLanguage.ARABIC -> "إلغاء"
        AppLanguage.BENGALI -> "বাতিল"
    }
    
    fun close(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Close"
        AppLanguage.ARABIC -> "إغلاق"
        AppLanguage.BENGALI -> "বন্ধ"
    }
    
    fun scan(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Scan"
        AppLanguage.ARABIC -> "مسح"
        AppLanguage.BENGALI -> "স্ক্যান"
    }
    
    fun checkout(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Checkout"
        AppLanguage.ARABIC -> "إتمام الدفع"
        AppLanguage.BENGALI -> "চেকআউট"
    }
    
    fun cash(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Cash"
        AppLanguage.ARABIC -> "نقداً"
        AppLanguage.BENGALI -> "নগদ"
    }
    
    fun card(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Card"
        AppLanguage.ARABIC -> "بطاقة"
        AppLanguage.BENGALI -> "কার্ড"
    }
    
    fun clearCart(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Clear Cart"
        AppLanguage.ARABIC -> "تفريغ السلة"
        AppLanguage.BENGALI -> "কার্ট খালি করুন"
    }
    
    fun printTaxInvoice(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Print Tax Invoice"
        AppLanguage.ARABIC -> "طباعة فاتورة ضريبية"
        AppLanguage.BENGALI -> "ট্যাক্স ইনভয়েস প্রিন্ট করুন"
    }
    
    fun barcodeScanner(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Barcode Scanner"
        AppLanguage.ARABIC -> "ماسح الباركود"
        AppLanguage.BENGALI -> "বারকোড স্ক্যানার"
    }
    
    /**
     * Ends with a colon in every language, so it reads as a lead-in to whatever input is placed
     * after it.
     */
    fun barcodeScannerPrompt(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Type or use USB Barcode Reader to add items:"
        AppLanguage.ARABIC -> "اكتب أو استخدم قارئ الباركود لإضافة العناصر:"
        AppLanguage.BENGALI -> "আইটেম যোগ করতে টাইপ করুন বা ইউএসবি বারকোড রিডার ব্যবহার করুন:"
    }
    
    /**
     * The sample number is part of each literal, so it shows the same digits in every language.
     */
    fun barcodePlaceholder(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Barcode e.g. 123456"
        AppLanguage.ARABIC -> "الباركود مثال: 123456"
        AppLanguage.BENGALI -> "বারকোড যেমন: 123456"
    }
    
    fun quickProductsHeader(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Quick Product Scan Buttons"
        AppLanguage.ARABIC -> "أزرار مسح المنتجات السريعة"
        AppLanguage.BENGALI -> "দ্রুত পণ্য স্ক্যান বোতাম"
    }

    fun currentCart(lang: AppLanguage) = when(lang) {
        AppLanguage.ENGLISH -> "Current Cart"
        AppLanguage.ARABIC -> "سلة التسوق الحالية"
        AppLanguage.BENGALI -> "বর্তমান কার্ট"
    }

    /**
     * Returns only the message text; deciding that the cart is empty is up to the caller.
     */
    fun cartIsEmpty(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Cart is empty"
        AppLanguage.ARABIC -> "السلة فارغة"
        AppLanguage.BENGALI -> "কার্ট খালি"
    }

    fun subtotal(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Subtotal"
        AppLanguage.ARABIC -> "المجموع الفرعي"
        AppLanguage.BENGALI -> "উপমোট"
    }

    /**
     * points is inserted with its plain Int form, with no grouping or sign handling. For example,
     * 1500 gives "Discount (1500 pts)", and a negative count keeps its minus sign.
     */
    fun discount(lang: AppLanguage, points: Int) = when (lang) {
        AppLanguage.ENGLISH -> "Discount ($points pts)"
        AppLanguage.ARABIC -> "الخصم ($points نقطة)"
        AppLanguage.BENGALI -> "ছাড় ($points পয়েন্ট)"
    }

    /**
     * rateStr is appended after a single space exactly as given, so the caller decides on the
     * percent sign and the decimals. For example, "15%" gives "VAT 15%".
     */
    fun vat(lang: AppLanguage, rateStr: String) = when (lang) {
        AppLanguage.ENGLISH -> "VAT $rateStr"
        AppLanguage.ARABIC -> "ضريبة القيمة المضافة $rateStr"
        AppLanguage.BENGALI -> "ভ্যাট $rateStr"
    }

    /**
     * Only the English text is upper case, because Arabic and Bengali script have no letter case.
     */
    fun total(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "TOTAL"
        AppLanguage.ARABIC -> "المجموع الكلي"
        AppLanguage.BENGALI -> "মোট"
    }

    fun paymentActions(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Payment Actions"
        AppLanguage.ARABIC -> "إجراءات الدفع"
        AppLanguage.BENGALI -> "পেমেন্ট অ্যাকশন"
    }

    fun quickCashDenominations(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Quick Cash Denominations"
        AppLanguage.ARABIC -> "فئات النقد السريعة"
        AppLanguage.BENGALI -> "দ্রুত নগদ মূল্যবর্গ"
    }

    /**
     * Only a null name selects the short heading in the else branch, and points are then ignored.
     */
    fun customer(lang: AppLanguage, customerName: String?, points: Int) = if (customerName != null) {
        when (lang) {
            // A non-null but empty name still takes this branch. For example, "" with 0 points
            // yields "CUSTOMER:  (0 pts)" in English.
            AppLanguage.ENGLISH -> "CUSTOMER: $customerName ($points pts)"
            AppLanguage.ARABIC -> "العميل: $customerName ($points نقطة)"
            AppLanguage.BENGALI -> "গ্রাহক: $customerName ($points পয়েন্ট)"
        }
    } else {
        when (lang) {
            AppLanguage.ENGLISH -> "Customer"
            AppLanguage.ARABIC -> "العميل"
            AppLanguage.BENGALI -> "গ্রাহক"
        }
    }

    fun inventoryManagement(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Inventory Management"
        AppLanguage.ARABIC -> "إدارة المخزون"
        AppLanguage.BENGALI -> "ইনভেন্টরি ম্যানেজমেন্ট"
    }

    fun searchProductPlaceholder(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Search product by name or barcode..."
        AppLanguage.ARABIC -> "ابحث عن المنتج بالاسم أو الباركود..."
        AppLanguage.BENGALI -> "নাম বা বারকোড দ্বারা পণ্য অনুসন্ধান করুন..."
    }

    fun noProductsFound(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "No products found"
        AppLanguage.ARABIC -> "لم يتم العثور على منتجات"
        AppLanguage.BENGALI -> "কোন পণ্য পাওয়া যায়নি"
    }

    /**
     * priceStr is inserted as given, so the currency symbol and decimal places come from the
     * caller.
     */
    fun priceLabel(lang: AppLanguage, priceStr: String) = when (lang) {
        AppLanguage.ENGLISH -> "Price: $priceStr"
        AppLanguage.ARABIC -> "السعر: $priceStr"
        AppLanguage.BENGALI -> "মূল্য: $priceStr"
    }

    /**
     * The unit word is fixed and has no singular form, so a stock of 1 renders as "Stock: 1
     * units". Negative counts print with their sign.
     */
    fun stockLabel(lang: AppLanguage, stock: Int) = when (lang) {
        AppLanguage.ENGLISH -> "Stock: $stock units"
        AppLanguage.ARABIC -> "المخزون: $stock وحدة"
        AppLanguage.BENGALI -> "স্টক: $stock ইউনিট"
    }

    fun editProduct(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Edit Product"
        AppLanguage.ARABIC -> "تعديل المنتج"
        AppLanguage.BENGALI -> "পণ্য সম্পাদনা করুন"
    }

    /**
     * Returns the same word as the prefix in priceLabel, but without the colon and without any
     * value appended.
     */
    fun priceOmsLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Price"
        AppLanguage.ARABIC -> "السعر"
        AppLanguage.BENGALI -> "মূল্য"
    }

    fun stockQuantityLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Stock Quantity"
        AppLanguage.ARABIC -> "كمية المخزون"
        AppLanguage.BENGALI -> "স্টক পরিমাণ"
    }

    fun languageLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "App Language"
        AppLanguage.ARABIC -> "لغة التطبيق"
        AppLanguage.BENGALI -> "অ্যাপ ভাষা"
    }

    fun printerInterfaceLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Printer Interface"
        AppLanguage.ARABIC -> "واجهة الطابعة"
        AppLanguage.BENGALI -> "প্রিন্টার ইন্টারফেস"
    }

    fun networkIpPortLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Network IP & Port"
        AppLanguage.ARABIC -> "عنوان IP والمنفذ"
        AppLanguage.BENGALI -> "নেটওয়ার্ক আইপি এবং পোর্ট"
    }

    fun paperSizeLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Paper Size"
        AppLanguage.ARABIC -> "حجم الورق"
        AppLanguage.BENGALI -> "কাগজের আকার"
    }

    fun autoPrintReceiptLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Auto-print Receipt on Checkout"
        AppLanguage.ARABIC -> "طباعة الفاتورة تلقائياً عند الدفع"
        AppLanguage.BENGALI -> "চেকআউটে স্বয়ংক্রিয়ভাবে রসিদ প্রিন্ট করুন"
    }

    fun cashierNameLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Cashier Name"
        AppLanguage.ARABIC -> "اسم أمين الصندوق"
        AppLanguage.BENGALI -> "ক্যাশিয়ারের নাম"
    }

    fun stationIdLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Station ID"
        AppLanguage.ARABIC -> "معرف المحطة"
        AppLanguage.BENGALI -> "স্টেশন আইডি"
    }

    fun staffRoleLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Staff Role"
        AppLanguage.ARABIC -> "المسمى الوظيفي"
        AppLanguage.BENGALI -> "স্টাফ রোল"
    }

    /**
     * Labels the field whose value storeName returns in English and Bengali mode, and in Arabic
     * mode when the Arabic name is blank.
     */
    fun storeNameEnLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Store Name (EN)"
        AppLanguage.ARABIC -> "اسم المتجر بالإنجليزية"
        AppLanguage.BENGALI -> "স্টোরের নাম (EN)"
    }

    /**
     * Labels the field that storeName prefers in Arabic mode; if it is left blank or
     * whitespace-only, the English name from storeNameEnLabel's field is used instead.
     */
    fun storeNameArLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Store Name (AR)"
        AppLanguage.ARABIC -> "اسم المتجر بالعربية"
        AppLanguage.BENGALI -> "স্টোরের নাম (AR)"
    }

    fun branchLocationLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Branch Location"
        AppLanguage.ARABIC -> "موقع الفرع"
        AppLanguage.BENGALI -> "ব্রাঞ্চের অবস্থান"
    }

    fun storeVatinLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Store VATIN"
        AppLanguage.ARABIC -> "الرقم الضريبي"
        AppLanguage.BENGALI -> "স্টোর ভ্যাটিন"
    }

    fun vatRateLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "VAT Rate %"
        AppLanguage.ARABIC -> "نسبة الضريبة %"
        AppLanguage.BENGALI -> "ভ্যাট হার %"
    }

    fun currencyLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Currency"
        AppLanguage.ARABIC -> "العملة"
        AppLanguage.BENGALI -> "মুদ্রা"
    }

    /**
     * Each receipt line from here down is built by its own call and returned as a string, so the
     * caller controls the order and layout of the printed lines.
     */
    fun receiptTaxInvoice(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "TAX INVOICE"
        AppLanguage.ARABIC -> "فاتورة ضريبية"
        AppLanguage.BENGALI -> "ট্যাক্স ইনভয়েস"
    }

    /**
     * vatin is passed through unchanged even when it is empty, which gives "VATIN: " with nothing
     * after the colon.
     */
    fun receiptVatin(lang: AppLanguage, vatin: String) = when (lang) {
        AppLanguage.ENGLISH -> "VATIN: $vatin"
        AppLanguage.ARABIC -> "الرقم الضريبي: $vatin"
        AppLanguage.BENGALI -> "ভ্যাটিন: $vatin"
    }

    /**
     * Both values go in as given, joined by a vertical bar. The separator and its spacing are the
     * same in all three languages.
     */
    fun receiptStationCashier(lang: AppLanguage, station: String, cashier: String) = when (lang) {
        AppLanguage.ENGLISH -> "Station: $station | Cashier: $cashier"
        AppLanguage.ARABIC -> "المحطة: $station | أمين الصندوق: $cashier"
        AppLanguage.BENGALI -> "স্টেশন: $station | ক্যাশিয়ার: $cashier"
    }

    /**
     * date must already be formatted by the caller; this function only adds the localized prefix
     * and colon.
     */
    fun receiptDate(lang: AppLanguage, date: String) = when (lang) {
        AppLanguage.ENGLISH -> "Date: $date"
        AppLanguage.ARABIC -> "التاريخ: $date"
        AppLanguage.BENGALI -> "তারিখ: $date"
    }

    fun receiptCustomer(lang: AppLanguage, customer: String) = when (lang) {
        AppLanguage.ENGLISH -> "Customer: $customer"
        AppLanguage.ARABIC -> "العميل: $customer"
        AppLanguage.BENGALI -> "গ্রাহক: $customer"
    }

    /**
     * Returns the four column headings together in a Quad, always in the order item, quantity,
     * price, total. Callers that read the fields by position therefore get the same column meaning
     * whatever the language.
     */
    fun receiptItemHeader(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> Quad("Item", "Qty", "Price", "Total")
        AppLanguage.ARABIC -> Quad("الصنف", "الكمية", "السعر", "الإجمالي")
        AppLanguage.BENGALI -> Quad("আইটেম", "পরিমাণ", "মূল্য", "মোট")
    }

    /**
     * method is inserted as given. Passing the result of cash or card produces a fully localized
     * line, while any other string appears exactly as passed.
     */
    fun receiptPaymentMethod(lang: AppLanguage, method: String) = when (lang) {
        AppLanguage.ENGLISH -> "Payment Method: $method"
        AppLanguage.ARABIC -> "طريقة الدفع: $method"
        AppLanguage.BENGALI -> "পেমেন্ট পদ্ধতি: $method"
    }

    fun receiptLoyaltyHeader(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "LOYALTY PROGRAM"
        AppLanguage.ARABIC -> "برنامج الولاء"
        AppLanguage.BENGALI -> "লয়্যালটি প্রোগ্রাম"
    }

    /**
     * pts gets no sign, unlike receiptPointsEarned, which adds a plus in front.
     */
    fun receiptPointsRedeemed(lang: AppLanguage, pts: Int) = when (lang) {
        AppLanguage.ENGLISH -> "Points Redeemed: $pts pts"
        AppLanguage.ARABIC -> "النقاط المسترجعة: $pts نقطة"
        AppLanguage.BENGALI -> "রিডিম করা পয়েন্ট: $pts pts"
    }

    /**
     * The plus sign is part of the literal, so pts is expected to be non-negative; a value of -5
     * would print as "+-5".
     */
    fun receiptPointsEarned(lang: AppLanguage, pts: Int) = when (lang) {
        AppLanguage.ENGLISH -> "Points Earned: +$pts pts"
        AppLanguage.ARABIC -> "النقاط المكتسبة: +$pts نقطة"
        AppLanguage.BENGALI -> "অর্জন করা পয়েন্ট: +$pts pts"
    }

    fun receiptThankYou(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Thank you for shopping with us!"
        AppLanguage.ARABIC -> "شكراً لتسوقكم معنا!"
        AppLanguage.BENGALI -> "আমাদের সাথে কেনাকাটা করার জন্য ধন্যবাদ!"
    }

    fun exportCsv(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Export CSV"
        AppLanguage.ARABIC -> "تصدير CSV"
        AppLanguage.BENGALI -> "সিএসভি রপ্তানি"
    }

    fun importCsv(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Import CSV"
        AppLanguage.ARABIC -> "استيراد CSV"
        AppLanguage.BENGALI -> "সিএসভি আমদানি"
    }

    fun cashPaymentTitle(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Cash Payment & Change Calculator"
        AppLanguage.ARABIC -> "الدفع النقدي وحساب الباقي"
        AppLanguage.BENGALI -> "নগদ পেমেন্ট এবং পরিবর্তন ক্যালকুলেটর"
    }

    /**
     * In Arabic this returns exactly the same text as total, so the two labels differ only by
     * where they appear in that language.
     */
    fun grandTotalLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Grand Total"
        AppLanguage.ARABIC -> "المجموع الكلي"
        AppLanguage.BENGALI -> "সর্বমোট"
    }

    fun changeDueLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Change Due"
        AppLanguage.ARABIC -> "الباقي المستحق"
        AppLanguage.BENGALI -> "প্রদেয় পরিবর্তন"
    }

    fun tenderedAmountLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Tendered Amount"
        AppLanguage.ARABIC -> "المبلغ المستلم"
        AppLanguage.BENGALI -> "প্রদত্ত পরিমাণ"
    }

    fun completeCashPaymentAndPrint(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Complete Cash Payment & Print"
        AppLanguage.ARABIC -> "إتمام الدفع النقدي والطباعة"
        AppLanguage.BENGALI -> "নগদ পেমেন্ট সম্পূর্ণ করুন এবং প্রিন্ট করুন"
    }

    fun tabSalesReports(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Sales & Reports"
        AppLanguage.ARABIC -> "التقارير والمبيعات"
        AppLanguage.BENGALI -> "বিক্রয় ও রিপোর্ট"
    }

    /**
     * The period filters return names only; the date ranges they stand for are not computed here.
     */
    fun filterToday(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Today"
        AppLanguage.ARABIC -> "اليوم"
        AppLanguage.BENGALI -> "আজ"
    }

    /**
     * The digits are part of each literal. The Bengali labels therefore use Bengali numerals and
     * the Arabic labels use Western digits, whatever number formatting is in effect.
     */
    fun filter3Days(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Last 3 Days"
        AppLanguage.ARABIC -> "آخر 3 أيام"
        AppLanguage.BENGALI -> "গত ৩ দিন"
    }

    fun filter1Month(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "1 Month"
        AppLanguage.ARABIC -> "شهر واحد"
        AppLanguage.BENGALI -> "১ মাস"
    }

    fun filter1Year(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "1 Year"
        AppLanguage.ARABIC -> "سنة واحدة"
        AppLanguage.BENGALI -> "১ বছর"
    }

    fun filterAllTime(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "All Time"
        AppLanguage.ARABIC -> "كل الأوقات"
        AppLanguage.BENGALI -> "সম্পূর্ণ ইতিহাস"
    }

    /**
     * The English text says "Total Sales" although the function name says revenue; only the
     * returned text reaches the screen.
     */
    fun totalRevenueLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Total Sales"
        AppLanguage.ARABIC -> "إجمالي المبيعات"
        AppLanguage.BENGALI -> "মোট বিক্রি"
    }

    fun totalOrdersLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Total Orders"
        AppLanguage.ARABIC -> "إجمالي الطلبات"
        AppLanguage.BENGALI -> "মোট অর্ডার"
    }

    fun totalVatCollectedLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "VAT Collected"
        AppLanguage.ARABIC -> "ضريبة القيمة المضافة"
        AppLanguage.BENGALI -> "সংগৃহীত ভ্যাট"
    }

    fun avgOrderValueLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Avg Order Value"
        AppLanguage.ARABIC -> "متوسط قيمة الطلب"
        AppLanguage.BENGALI -> "গড় অর্ডার মান"
    }

    fun exportSalesReportCsv(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Export Sales Report (CSV)"
        AppLanguage.ARABIC -> "تصدير تقرير المبيعات (CSV)"
        AppLanguage.BENGALI -> "সেলস রিপোর্ট এক্সপোর্ট করুন (CSV)"
    }

    /**
     * A full sentence ending in the language's own full stop, unlike the short labels around it.
     */
    fun noTransactionsFound(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "No sales recorded for this period."
        AppLanguage.ARABIC -> "لا توجد مبيعات مسجلة لهذه الفترة."
        AppLanguage.BENGALI -> "এই সময়ের মধ্যে কোনো বিক্রি পাওয়া যায়নি।"
    }

    fun storeCrNumberLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "CR Number (Commercial Reg.)"
        AppLanguage.ARABIC -> "رقم السجل التجاري (CR)"
        AppLanguage.BENGALI -> "সিআর নম্বর (CR Number)"
    }

    fun storePhoneLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Store Mobile / Phone"
        AppLanguage.ARABIC -> "رقم الهاتف / الجوال"
        AppLanguage.BENGALI -> "স্টোর মোবাইল নম্বর"
    }

    fun storeLogoLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Store Logo"
        AppLanguage.ARABIC -> "شعار المحل"
        AppLanguage.BENGALI -> "স্টোর লোগো"
    }

    fun uploadLogoBtn(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Select Store Logo"
        AppLanguage.ARABIC -> "اختيار شعار المحل"
        AppLanguage.BENGALI -> "লোগো ইমেজ সিলেক্ট করুন"
    }

    /**
     * This function and the two after it only supply text for a destructive action; nothing is
     * deleted or confirmed by these calls.
     */
    fun deleteAllProductsBtn(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Delete All Products"
        AppLanguage.ARABIC -> "حذف جميع المنتجات"
        AppLanguage.BENGALI -> "সব আইটেম ডিলিট করুন"
    }

    fun deleteAllConfirmTitle(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Confirm Clear All Inventory"
        AppLanguage.ARABIC -> "تأكيد حذف جميع المنتجات"
        AppLanguage.BENGALI -> "সব প্রোডাক্ট মুছে ফেলার নিশ্চিতকরণ"
    }

    fun deleteAllConfirmMsg(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Are you sure you want to permanently delete ALL inventory items?"
        AppLanguage.ARABIC -> "هل أنت تأكد من أنك تريد حذف جميع المنتجات نهائياً؟"
        AppLanguage.BENGALI -> "আপনি কি নিশ্চিত যে ইনভেন্টরির সমস্ত প্রোডাক্ট স্থায়ীভাবে ডিলিট করতে চান?"
    }

    fun reprintReceiptBtn(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Reprint"
        AppLanguage.ARABIC -> "إعادة طباعة"
        AppLanguage.BENGALI -> "পুনরায় প্রিন্ট"
    }

    fun exportPdfBtn(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Export PDF"
        AppLanguage.ARABIC -> "تصدير PDF"
        AppLanguage.BENGALI -> "ডাউনলোড পিডিএফ (PDF)"
    }

    fun tabInvoiceSettings(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Invoice Settings"
        AppLanguage.ARABIC -> "إعدادات الفاتورة"
        AppLanguage.BENGALI -> "ইনভয়েস সেটিং"
    }

    fun customHeaderNote(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Custom Header Title"
        AppLanguage.ARABIC -> "عنوان الترويسة المخصص"
        AppLanguage.BENGALI -> "কাস্টম হেডার টাইটেল"
    }

    /**
     * This label and the next name two separate footer fields, one English and one Arabic. There
     * is no Bengali counterpart, just as storeName has Bengali reuse the English value.
     */
    fun customFooterNoteEn(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Footer Note (English)"
        AppLanguage.ARABIC -> "تذييل الفاتورة (إنجليزي)"
        AppLanguage.BENGALI -> "ফুটার নোট (ইংরেজি)"
    }

    fun customFooterNoteAr(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Footer Note (Arabic)"
        AppLanguage.ARABIC -> "تذييل الفاتورة (عربي)"
        AppLanguage.BENGALI -> "ফুটার নোট (আরবি)"
    }

    fun showQrCodeLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Show Tax QR Code"
        AppLanguage.ARABIC -> "عرض رمز QR للضريبة"
        AppLanguage.BENGALI -> "ভ্যাট কিউআর কোড দেখান"
    }

    fun showBarcodeLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Show Order Barcode"
        AppLanguage.ARABIC -> "عرض باركود الطلب"
        AppLanguage.BENGALI -> "অর্ডার বারকোড দেখান"
    }

    /**
     * The 5% figure is fixed text in every language. It does not come from the rate passed to vat
     * or from the value entered under vatRateLabel.
     */
    fun enableVatLabel(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Enable VAT / Tax (5%)"
        AppLanguage.ARABIC -> "تفعيل ضريبة القيمة المضافة (5%)"
        AppLanguage.BENGALI -> "ভ্যাট / ট্যাক্স (৫%) সক্রিয় করুন"
    }

    fun tabUserManagement(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "User Management"
        AppLanguage.ARABIC -> "إدارة المستخدمين"
        AppLanguage.BENGALI -> "ইউজার ম্যানেজমেন্ট"
    }

    /**
     * One label covers both directions of cash movement, so the text alone does not say which
     * direction a given action takes.
     */
    fun cashWithdrawalBtn(lang: AppLanguage) = when (lang) {
        AppLanguage.ENGLISH -> "Cash Out / Cash In"
        AppLanguage.ARABIC -> "سحب / إيداع نقدي"
        AppLanguage.BENGALI -> "ক্যাশ আউট / ক্যাশ ইন"
    }
}

/** Four values read by position, as receiptItemHeader returns the column headings. */
data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
