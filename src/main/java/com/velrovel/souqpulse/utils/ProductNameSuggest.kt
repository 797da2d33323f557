/*
 * Turns typed text into a short ranked list of product-name suggestions. The caller's shop names,
 * the panel names and the built-in catalog are each scored against the trimmed, lowercased query
 * by score. Fuzzy matching inside score relies on distance. Raw scores are doubled, and one is
 * added for anything not from the shop, so the shop's names win ties at equal raw score. The
 * combined list is sorted by score, then by name length, de-duplicated case-insensitively and cut
 * to the limit.
 */
package com.velrovel.souqpulse.utils

/**
 * Auto-complete for the Product Name field. Given what has been typed so far, produces short
 * ranked suggestions drawn from three sources:
 *
 *   1. Names already used by the shop itself: forgiving prefix/containment/fuzzy matching, so
 *      "coka" still finds "Coca Cola" and short keys like "888" still cover "888 20ml". Ranked first.
 *   2. Panel names passed in by the caller, ranked just below the shop's own names.
 *   3. Everyday retail names from the built-in [catalog], with the same slight penalty as panel names.
 */
object ProductNameSuggest {

    /** The current shop's existing product names. */
    @Volatile
    var shopNames: List<String> = emptyList()

    /**
     * Fixed fallback names, scored like any other source; the stable sort in suggest keeps this
     * list order only among entries with equal score and equal length.
     */
    private val catalog: List<String> = listOf(
        // Computers & accessories
        "Laptop", "Gaming Laptop", "Desktop Computer", "All-in-One PC", "Monitor 24 inch", "Monitor 27 inch",
        "Wireless Mouse", "Gaming Mouse", "USB Keyboard", "Wireless Keyboard", "Mechanical Keyboard",
        "HDMI Cable 2m", "VGA Cable", "USB Flash Drive 32GB", "USB Flash Drive 64GB", "USB Flash Drive 128GB",
        "SSD 256GB", "SSD 512GB", "SSD 1TB", "External Hard Disk 1TB", "External Hard Disk 2TB",
        "Laptop Charger", "Laptop Bag", "Laptop Cooling Pad", "Webcam", "Headset with Mic", "Headphones",
        "Wi-Fi Router", "Network Cable Cat6", "Switch 8 Port", "Printer", "Ink Cartridge Black",
        "Ink Cartridge Color", "Toner Cartridge", "A4 Paper Ream", "RAM 8GB DDR4", "RAM 16GB DDR4",
        "Graphics Card", "Motherboard", "Processor", "Power Supply 650W", "Computer Case",
        // Phones & electronics
        "UPS 1000VA", "Power Bank 10000mAh", "Power Bank 20000mAh", "Phone Case", "Screen Protector",
        "USB Type-C Cable", "Lightning Cable", "Micro USB Cable", "Wireless Earbuds", "Bluetooth Speaker",
        "Smart Watch", "Mobile Charger 20W", "Car Charger", "Memory Card 64GB", "Memory Card 128GB",
        "Card Reader", "Mobile Phone", "Tablet", "Selfie Stick", "Phone Stand", "Calculator", "Mouse Pad",
        "Surge Protector Extension",
        // Grocery — staples
        "Basmati Rice 5kg", "Rice 1kg", "Sugar 1kg", "Salt 1kg", "Wheat Flour 5kg", "Cooking Oil 1.5L",
        "Sunflower Oil 1L", "Milk 1L", "Powdered Milk 400g", "Eggs Tray 30", "Bread", "Tea Bags 100",
        "Black Tea 450g", "Instant Coffee 200g", "Arabic Coffee 500g", "Drinking Water 500ml",
        "Drinking Water 1.5L", "Orange Juice 1L", "Cola Can 330ml", "Energy Drink",
        // Grocery — snacks & extras
        "Biscuits", "Chocolate Bar", "Potato Chips", "Instant Noodles", "Tomato Paste", "Tuna Can",
        "Dates 1kg", "Honey 500g", "Ghee 1kg", "Pasta 500g", "Chicken Frozen 1kg", "Onion 1kg",
        "Potato 1kg", "Tomato 1kg", "Banana 1kg", "Apple 1kg", "Spices Mix", "Black Pepper",
        "Cardamom", "Saffron", "Oud Incense", "Halwa",
        // Household & cleaning
        "Laundry Detergent", "Dishwashing Liquid", "Bleach", "Floor Cleaner", "Tissue Box",
        "Toilet Paper 12 Rolls", "Kitchen Roll", "Garbage Bags",
        // Personal care
        "Shampoo", "Conditioner", "Soap Bar", "Hand Wash", "Toothpaste", "Toothbrush", "Deodorant",
        "Perfume", "Body Lotion", "Face Cream", "Razor", "Diapers", "Baby Wipes", "Sanitary Pads",
        // Clothing & footwear
        "T-Shirt", "Polo Shirt", "Jeans", "Trousers", "Dishdasha", "Abaya", "Saree", "Scarf", "Socks",
        "Underwear", "Jacket", "School Uniform", "Sports Shoes", "Sandals", "Leather Shoes", "Bag",
        "Belt", "Cap", "Sunglasses", "Watch",
        // Stationery
        "Ball Pen", "Notebook A4", "Pencil", "Eraser", "Marker Pen", "Stapler", "Scissors", "Glue Stick",
        "Folder", "School Bag",
        // Tools & hardware
        "Hammer", "Screwdriver Set", "Pliers", "Measuring Tape", "Drill Machine", "LED Bulb 12W",
        "Extension Cord 5m", "Batteries AA", "Batteries AAA", "Duct Tape", "Padlock", "Torch Light",
        "Ladder", "Paint 4L", "Paint Brush",
        // Sports, toys & home
        "Gift Box", "Gift Card", "Toy Car", "Doll", "Football", "Bicycle", "Fan", "Air Cooler", "Iron",
        "Kettle", "Blender", "Rice Cooker", "Microwave", "Water Bottle", "Lunch Box", "Umbrella",
        "Suitcase"
    )

    /** Levenshtein edit distance using a single row. */
    private fun distance(a: String, b: String): Int {
        // Identical strings skip the table, which matters because suggest calls this once per
        // query word for every name word.
        if (a == b) return 0
        // Row zero of the table: turning an empty prefix of a into j characters of b costs j
        // insertions.
        val dp = IntArray(b.length + 1) { it }
        // Each pass turns the row for a's first i-1 characters into the row for its first i
        // characters, updated in place.
        for (i in 1..a.length) {
            // prev keeps the previous row's value one column to the left, the diagonal cell that
            // this single array would otherwise lose.
            var prev = dp[0]
            // Column zero means deleting all i characters of a's prefix.
            dp[0] = i
            for (j in 1..b.length) {
                // Save the previous row's dp[j] before it is overwritten, because it becomes the
                // diagonal for column j+1.
                val tmp = dp[j]
                // Cost is the cheapest of three moves: dp[j] from the row above (delete), the
                // already-updated dp[j-1] (insert), or the diagonal plus one unless the characters
                // match.
                dp[j] = minOf(
                    dp[j] + 1,
                    dp[j - 1] + 1,
                    prev + if (a[i - 1] == b[j - 1]) 0 else 1
                )
                // Advance the diagonal to the old value of this column.
                prev = tmp
            }
        }
        // After the last row, the final cell holds the distance between the whole of a and the
        // whole of b.
        return dp[b.length]
    }

    /** Lower is better; null = not a usable match. */
    private fun score(query: String, name: String): Int? {
        // The query arrives already trimmed and lowercased from suggest, so only the name needs
        // lowering here.
        val n = name.lowercase()
        // A name equal to the typed text, ignoring case, gives no suggestion from the shop or the
        // catalog, since mapNotNull drops it there.
        if (n == query) return null // already equal to what's typed
        // band A: exact prefix of the whole name ("888" → "888 20ml")
        if (n.startsWith(query)) return 0
        // band B: typed text matches the start of any word ("zip" → "Body Zipper")
        if (n.split(' ', '-', '/').any { it.startsWith(query) }) return 1
        // band C: any contains
        if (n.contains(query)) return 2
        // band D: typo-tolerant — every query word roughly matches some word in the name
        val qw = query.split(' ').filter { it.length >= 3 }
        // Words under three letters are too short for fuzzy matching; a query such as "tv" that
        // got past bands A–C yields no match.
        if (qw.isEmpty()) return null
        var dist = 0
        for (w in qw) {
            // Words of seven or more letters may differ by two edits, shorter ones by one.
            val tol = if (w.length >= 7) 2 else 1
            // Separators that sit next to each other leave empty pieces, which are dropped here.
            val nw = n.split(' ', '-', '/').filter { it.isNotEmpty() }
            // Each name word is cut to the query word's length, so the query is compared with word
            // starts. "coka" against "Coca Cola" gives 1 for both "coca" and "cola". A name with
            // no words falls back to 99, which is always over the tolerance.
            val best = nw.minOfOrNull { distance(w, it.take(w.length)) } ?: 99
            // A single query word with no close word in the name rejects the whole name.
            if (best > tol) return null
            // The edit counts of all query words add up, so names with fewer typos rank higher.
            dist += best
        }
        // Adding 3 keeps every fuzzy match below bands A–C. "coka" → "Coca Cola" scores 4, ranked
        // 8 as a shop name or 9 from the catalog.
        return 3 + dist
    }

    /**
     * @param typed   what has been typed in the name field so far
     * @param limit   max suggestions to return
     */
    fun suggest(
        typed: String,
        shopNames: List<String>,
        limit: Int = 7,
        panelNames: List<String> = emptyList()
    ): List<NameSuggestion> {
        // An input of only whitespace is empty after trimming and returns no suggestions.
        val q = typed.trim().lowercase()
        if (q.isEmpty()) return emptyList()

        // 1) Own shop — their history always wins (lower tie-break penalty).
        val own = shopNames.map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
            .mapNotNull { name ->
                score(q, name)?.let { NameSuggestion(name, true) to it * 2 }
            }

        // 2) Panel names — always included, slightly below the shop's own names.
        val shared = panelNames.map { it.trim() }
            .filter { it.isNotBlank() }
            .map { name ->
                NameSuggestion(name, false) to (((score(q, name) ?: 2) * 2) + 1)
            }

        // 3) Offline built-in catalog — slight penalty so own names outrank it.
        val common = catalog.mapNotNull { name ->
            score(q, name)?.let { NameSuggestion(name, false) to (it * 2 + 1) }
        }

        // Ranks are interleaved across sources rather than grouped by source. A catalog prefix
        // match (0*2+1 = 1) beats a shop word-start match (1*2 = 2). Panel names that fail to
        // match default to raw score 2, rank 5. The stable sort breaks ties by shorter name, and
        // distinctBy then keeps the best-ranked copy of each name.
        return (own + shared + common)
            .sortedWith(compareBy({ it.second }, { it.first.name.length }))
            .map { it.first }
            .distinctBy { it.name.lowercase() }
            .take(limit)
    }
}
