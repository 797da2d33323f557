/*
 * Builds a multi-page sales and profit report as a PDF made of page images, from a ProfitReport
 * and the store settings. export turns the report into a flat list of Block values, splits that
 * list into pages by each block's fixed height, and then calls renderPage once per page.
 * renderPage draws the banner and, on page one only, the summary box and tiles, then draws that
 * page's blocks onto a BufferedImage. Each page image is JPEG-encoded and the set is passed to
 * PdfUtils.writeImagePdf. The shared rowH field is set at the start of each export and read both
 * when blocks are built and when rows are drawn.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Expenses
import com.velrovel.souqpulse.domain.model.PaymentBreakdown
import com.velrovel.souqpulse.domain.model.ProfitReport
import com.velrovel.souqpulse.domain.model.QuickSaleLine
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File

/**
 * Holds one mutable field, rowH, so each export must finish building its blocks and drawing its
 * pages with the rowH it set at its start.
 */
object ProfitReportPdf {

    /**
     * Page size in pixels; it is used for every BufferedImage and is also passed to writeImagePdf
     * as the page size.
     */
    private const val PAGE_W = 1240
    private const val PAGE_H = 1754
    /**
     * Left and right margin, so the content width is PAGE_W - 2 * M = 1100.
     */
    private const val M = 70
    // Pages break when the next block would fall past this y.
    private const val BOTTOM = 1644

    // Row height is set by each export: compact (36) for the sales report, 46 for the profit report.
    private var rowH = 46

    /**
     * Palette shared by the tables, tiles and money panel.
     */
    private val ink = Color(15, 23, 42)
    private val muted = Color(100, 116, 139)
    private val line = Color(226, 232, 240)
    private val banner = Color(30, 41, 59)
    private val green = Color(21, 128, 61)
    private val red = Color(185, 28, 28)
    private val accent = Color(37, 99, 235)

    /** Money in and out for the money panel, and the money left now. */
    class MoneyBook(
        val totalSales: Double,     // total sales, returns taken off
        val onCredit: Double,       // sold on credit, paid later
        val receivedNow: Double,    // cash + card + wallet received now
        val creditCollected: Double,
        val cashPutIn: Double,
        val paidOut: Double,
        val cashLeft: Double,
        val cardLeft: Double,
        val walletLeft: Double,
        val customersOwe: Double    // credit customers still owe
    ) {
        // Adds the three balances and rounds to three decimals; for example cash 10.1234 gives
        // 10123.4, which rounds to 10123 and then becomes 10.123.
        val totalLeft: Double get() = Math.round((cashLeft + cardLeft + walletLeft) * 1000) / 1000.0
    }

    /**
     * Passing one to export switches it to the sales-report layout; payments feed the first-page
     * tiles, and a non-null book adds the money panel and hides the payment tiles.
     */
    class SalesExtra(
        val payments: PaymentBreakdown,
        val quickLines: List<QuickSaleLine> = emptyList(),
        val book: MoneyBook? = null
    )

    /**
     * height is fixed when a block is built and is used twice: by the paginator to fit blocks on a
     * page and by renderPage to move y down. This is why rowH must be set before any Heading or
     * Row is created.
     */
    private sealed class Block(val height: Int) {
        /**
         * Compact headings are 56 tall when rowH is 36, otherwise 70.
         */
        class Heading(val title: String) : Block(if (rowH < 46) 56 else 70)
        /**
         * Holds 44 px of grey header plus 6 px of gap; five or six column names choose the column
         * layout.
         */
        class TableHead(val cols: List<String>) : Block(50)
        /** profit == null -> ink value column; otherwise coloured by sign. */
        class Row(val cells: List<String>, val profit: Double?, val bold: Boolean = false, val shade: Boolean = false) : Block(rowH)
        /**
         * One line of text, 40 tall; the text is cut with an ellipsis to the content width.
         */
        class Note(val text: String, val color: Color) : Block(40)
        /**
         * The panel is drawn 300 tall at y + 6, so 316 leaves a 10 px gap below it.
         */
        class Money(val book: MoneyBook, val net: Double) : Block(316)  // money in / money out panel
    }

    /**
     * Replaces every run of characters outside ASCII letters, digits and the two Unicode ranges in
     * the pattern with "_", trims underscores and keeps at most 50 characters. For example "Week
     * 3" and "Main / Shop" give "Week_3_Main_Shop", and a slug that ends up blank becomes
     * "Report".
     */
    fun fileName(periodLabel: String, branchLabel: String): String {
        val slug = "${periodLabel}_${branchLabel}".replace(Regex("[^A-Za-z0-9\\u0600-\\u06FF\\u0980-\\u09FF]+"), "_").trim('_').take(50)
        return "Profit_Loss_${slug.ifBlank { "Report" }}_${java.time.LocalDate.now()}.pdf"
    }

    // Table columns:  Category · Qty · Sold · Cost · Profit  |  Item · Qty · Price · Sold · Cost · Profit
    private const val cName = M + 14
    /**
     * x positions of the five-column table: Qty is left-aligned at 630, and Sold, Cost and Profit
     * are right edges. cName is 84 and cProfitR is 1156, which is 14 px inside the right margin at
     * 1170.
     */
    private const val cQty = 630
    private const val cSoldR = 830
    private const val cCostR = 1000
    private const val cProfitR = M + 1100 - 14

    /**
     * Returns true once the PDF has been written to target; any Exception along the way is printed
     * and gives false. The blocks are built in reading order, and the later page split relies on
     * that order.
     */
    fun export(
        p: ProfitReport,
        settings: PosSettings,
        periodLabel: String,
        branchLabel: String,
        target: File,
        extra: SalesExtra? = null   // non-null = sales report layout
    ): Boolean = try {
        val cur = settings.currencySymbol
        val blocks = mutableListOf<Block>()

        // Must run before the first Block.Heading or Block.Row is created, because their heights
        // read rowH; renderPage later reads the same value for row fills and lines.
        rowH = if (extra != null) 36 else 46   // compact for the sales report

        // ---- categories ----
        blocks += Block.Heading("BY CATEGORY")
        blocks += Block.TableHead(listOf("Category", "Qty", "Sold", "Cost", "Profit"))
        // The note shows only when there are no categories and serviceIncome is exactly 0.0.
        if (p.categories.isEmpty() && p.serviceIncome == 0.0) blocks += Block.Note("No sales in this period.", muted)
        // Odd indexes get a shaded background, so the rows alternate starting from plain.
        p.categories.forEachIndexed { i, c ->
            blocks += Block.Row(
                listOf(c.name, c.quantity.toString(), money(c.revenue), money(c.cost), money(c.profit)),
                c.profit, false, i % 2 == 1
            )
        }
        // services/repairs -- its own line after the categories
        if (kotlin.math.abs(p.serviceIncome) > 0.0005 || p.serviceCost > 0.0005)
            // Keeps the alternation going by taking the shade of index categories.size; for
            // example, after 3 categories it is index 3, which is shaded.
            blocks += Block.Row(
                listOf("Services (repairs / labour)", "", money(p.serviceIncome), money(p.serviceCost), money(p.serviceProfit)),
                p.serviceProfit, false, p.categories.size % 2 == 1
            )
        // Only goods have quantities, so the service row adds nothing to the total pieces.
        val totalQty = p.categories.sumOf { it.quantity }
        // The totals come from the report's goods and service fields rather than from adding up
        // the rows shown, and the profit total's sign picks its colour.
        blocks += Block.Row(
            listOf(
                "TOTAL", totalQty.toString(),
                money(p.goodsSales + p.serviceIncome),
                money(p.goodsCost + p.serviceCost),
                money(p.goodsProfit + p.serviceProfit)
            ),
            p.goodsProfit + p.serviceProfit, bold = true, shade = false
        )

        // ---- most profitable products (sales report lists ALL items, sold high -> low) ----
        blocks += Block.Heading(if (extra != null) "ALL ITEMS SOLD" else "MOST PROFITABLE PRODUCTS")
        blocks += Block.TableHead(listOf("Item", "Qty", "Price", "Sold", "Cost", "Profit"))
        // The sales report lists every product by revenue from high to low; the profit report
        // takes the first 15 of topProducts in the order they are given.
        val items = if (extra != null) p.products.sortedByDescending { it.revenue } else p.topProducts.take(15)
        if (items.isEmpty()) blocks += Block.Note("None", muted)
        // The unit price is revenue divided by quantity, for example 12.5 / 5 = 2.500, and it is 0
        // when the quantity is 0 so nothing divides by zero.
        items.forEachIndexed { i, r ->
            val u = if (r.quantity != 0) r.revenue / r.quantity else 0.0
            blocks += Block.Row(
                listOf(r.name, r.quantity.toString(), money(u), money(r.revenue), money(r.cost), money(r.profit)),
                r.profit, false, i % 2 == 1
            )
        }

        // ---- sold BELOW COST  -- profit report only ----
        if (extra == null && p.lossProducts.isNotEmpty()) {
            // Only shown in the profit report, and only when some product had negative profit; the
            // last column header reads "Loss" but holds r.profit.
            blocks += Block.Heading("SOLD AT A LOSS (BELOW COST)")
            blocks += Block.TableHead(listOf("Item", "Qty", "Price", "Sold", "Cost", "Loss"))
            p.lossProducts.forEachIndexed { i, r ->
                blocks += Block.Row(
                    listOf(r.name, r.quantity.toString(), money(if (r.quantity != 0) r.revenue / r.quantity else 0.0),
                        money(r.revenue), money(r.cost), money(r.profit)),
                    r.profit, false, i % 2 == 1
                )
            }
        }

        // ---- quick sales (sales report only) ----
        if (extra != null && extra.quickLines.isNotEmpty()) {
            // Sales report only; each line is labelled with its invoice id, and returns get a
            // "Return - " prefix.
            blocks += Block.Heading("QUICK SALES")
            blocks += Block.TableHead(listOf("Quick Sale", "Qty", "Price", "Sold", "Cost", "Profit"))
            extra.quickLines.forEachIndexed { i, l ->
                val u = if (l.quantity != 0) l.revenue / l.quantity else 0.0
                blocks += Block.Row(
                    listOf((if (l.isReturn) "Return - " else "") + l.name + "  #" + l.invoiceId,
                        l.quantity.toString(), money(u), money(l.revenue), money(l.cost), money(l.profit)),
                    l.profit, false, i % 2 == 1
                )
            }
        }

        // ---- expenses by type ----
        blocks += Block.Heading("EXPENSES BY TYPE")
        // Each entry is split into a type, shown through its English label, and an amount.
        if (p.expensesByType.isEmpty()) blocks += Block.Note("No expenses in this period.", muted)
        // The amount is negated, so an expense of 25 shows as -25.000 in red, because the row's
        // profit is below -0.0005.
        p.expensesByType.forEachIndexed { i, (type, amt) ->
            blocks += Block.Row(
                listOf(Expenses.label(AppLanguage.ENGLISH, type), "", "", "", money(-amt)),
                -amt, false, i % 2 == 1
            )
        }

        // Withdrawals are reported as a note and are not listed with the expenses above.
        if (p.ownerWithdrawals > 0.0005)
            blocks += Block.Note("Owner took ${CurrencyUtils.formatAmount(p.ownerWithdrawals, cur)} from the drawer (not an expense).", muted)
        if (p.linesWithoutCost > 0)
            // This warning is drawn in an amber-brown colour rather than muted grey so it stands
            // out from the other notes.
            blocks += Block.Note("${p.linesWithoutCost} sold lines have no cost price (counted as all profit).", Color(180, 83, 9))
        blocks += Block.Note("Net profit = goods sold − their cost + services − cost of the repair jobs − discounts − expenses. All amounts excl. VAT; returns are taken off.", muted)

        // ---- money in / money out (only when a money book is given) ----
        val book = extra?.book
        // Added last, so the money panel always follows the notes, on whichever page it falls.
        if (book != null) blocks += Block.Money(book, p.netProfit)

        // ---- pagination ----
        val firstTop = if (book != null) 690 else if (extra != null) 770 else 720
        // Later pages draw only the banner and title lines, which end near y 258, so their blocks
        // start at 300.
        val nextTop = 300 // continuation pages: no summary box -> start high
        val pages = mutableListOf<MutableList<Block>>()
        var pageBlocks = mutableListOf<Block>()
        // The first page starts below its summary: the profit-report tiles end at 684 (start 720),
        // the sales tiles end at 746 (start 770), and with a money book the payment tiles are
        // skipped, so the counts end at 662 (start 690).
        var y = firstTop
        for (b in blocks) {
            // A heading reserves room for itself, a table head (50) and one row; in the profit
            // report that is 70 + 50 + 46 = 166, so at y 1500 it moves to a new page because 1666
            // > 1644.
            val need = when (b) {
                is Block.Heading -> b.height + 50 + rowH          // never leave a heading alone at a page bottom
                else -> b.height
            }
            // The isNotEmpty check means a block is always placed on the current page if that page
            // is empty, even when it is taller than the space left.
            if (y + need > BOTTOM && pageBlocks.isNotEmpty()) {
                pages += pageBlocks; pageBlocks = mutableListOf(); y = nextTop
            }
            // y moves by the block's own height, not by need, so the extra room a heading reserves
            // is only a check, never a gap.
            pageBlocks += b; y += b.height
        }
        // The last page is always added; with no blocks at all this gives one empty page, so the
        // PDF still has a page.
        pages += pageBlocks

        // Each page gets its own image, with its 0-based index, the total page count and the
        // matching start y, so the footer and page numbers agree with the split above.
        val jpegs = pages.mapIndexed { idx, page ->
            val img = renderPage(
                page, p, settings, periodLabel, branchLabel, idx, pages.size,
                if (idx == 0) firstTop else nextTop, extra
            )
            PdfUtils.encodeJpeg(img)
        }
        // The page size passed here matches the image size, so each image fills one PDF page.
        PdfUtils.writeImagePdf(jpegs, target, PAGE_W, PAGE_H)
        true
    } catch (e: Exception) { e.printStackTrace(); false }

    /**
     * Draws one page: the banner, the title lines, the page-one summary and then the blocks,
     * starting at top and moving y by each block's height, just as the paginator counted them.
     */
    private fun renderPage(
        blocks: List<Block>,
        p: ProfitReport,
        s: PosSettings,
        periodLabel: String,
        branchLabel: String,
        pageIndex: Int,
        pageCount: Int,
        top: Int,
        extra: SalesExtra?
    ): BufferedImage {
        // The image is filled white first because TYPE_INT_RGB has no transparency.
        val img = BufferedImage(PAGE_W, PAGE_H, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color.WHITE; g.fillRect(0, 0, PAGE_W, PAGE_H)
        // right is M + 1100 = 1170, the right margin line used for right-aligned text and row
        // dividers.
        val right = M + (PAGE_W - 2 * M)
        val cur = s.currencySymbol

        // banner
        g.color = banner; g.fillRect(0, 0, PAGE_W, 150)
        g.color = Color.WHITE
        text(g, s.storeNameEn, M, 70, Font.BOLD, 36)
        // The store name in storeNameAr is drawn right-aligned against the English name only when
        // it is not blank.
        if (s.storeNameAr.isNotBlank()) textRight(g, s.storeNameAr, right, 70, Font.BOLD, 34)
        // Only the non-blank details are joined with separators, so if all three are blank the
        // line is empty.
        val info = listOfNotNull(
            if (s.storePhoneNumber.isNotBlank()) "TEL: ${s.storePhoneNumber}" else null,
            if (s.storeVatin.isNotBlank()) "VATIN: ${s.storeVatin}" else null,
            if (s.storeCrNumber.isNotBlank()) "CR: ${s.storeCrNumber}" else null,
        ).joinToString("  |  ")
        g.color = Color(203, 213, 225); text(g, info, M, 115, Font.PLAIN, 20)

        g.color = ink; text(g, "SALES & PROFIT REPORT", M, 220, Font.BOLD, 32)
        g.color = accent; textRight(g, branchLabel, right, 220, Font.BOLD, 28)
        g.color = muted
        text(g, "Period: $periodLabel", M, 258, Font.PLAIN, 20)
        // Pages are numbered from 1 for the reader.
        textRight(g, "Page ${pageIndex + 1} of $pageCount", right, 258, Font.PLAIN, 20)

        // Only the first page carries the summary box and tiles, which is why later pages start at
        // nextTop.
        if (pageIndex == 0) {
            // big net profit box  -- shorter for the sales report
            val main = if (p.isLoss) red else green
            g.color = if (p.isLoss) Color(254, 242, 242) else Color(240, 253, 244)
            // The box runs from y 290 to 400 in the sales report and to 460 in the profit report;
            // the tiles below start just after it.
            val boxH = if (extra != null) 110 else 170
            g.fillRoundRect(M, 290, PAGE_W - 2 * M, boxH, 24, 24)
            g.color = main; g.stroke = BasicStroke(2f); g.drawRoundRect(M, 290, PAGE_W - 2 * M, boxH, 24, 24)
            text(g, (if (p.isLoss) "NET LOSS" else "NET PROFIT") +
                    if (extra != null) "  -  what is left in your pocket after all expenses" else "", M + 30, if (extra != null) 330 else 345, Font.BOLD, 22)
            // The amount is shown without its sign; the "NET LOSS" or "NET PROFIT" label above it
            // carries the sign.
            text(g, CurrencyUtils.formatAmount(kotlin.math.abs(p.netProfit), cur), M + 30, if (extra != null) 385 else 420, Font.BOLD, if (extra != null) 46 else 54)
            g.color = muted
            if (extra != null) {
                // profit before expenses, the expenses, and what is left
                val before = CurrencyUtils.round3(p.netProfit + p.expenses)
                textRight(g, "Profit ${money(before)}   -   Expenses ${money(p.expenses)}   =   Net ${money(p.netProfit)}", right - 30, 385, Font.BOLD, 22)
                // Formats with one decimal in the US locale, so 12.345 becomes "12.3%".
                val margin = String.format(java.util.Locale.US, "%.1f%%", p.marginPercent)
                textRight(g, "Margin $margin \u00b7 excl. VAT", right - 30, 330, Font.PLAIN, 18)
            } else {
                val margin = String.format(java.util.Locale.US, "%.1f%%", p.marginPercent)
                textRight(g, "Margin $margin \u00b7 excl. VAT", right - 30, 345, Font.PLAIN, 20)
            }
            // metric tiles (3 x 2)
            val triples = listOf(
                Triple("Goods sold", money(p.goodsSales), ink),
                Triple("Cost of goods", "\u2212 ${money(p.goodsCost)}", muted),
                Triple("Goods profit", money(p.goodsProfit), if (p.goodsProfit < 0) red else green),
                if (p.serviceCost > 0.0005)  // service cost known: show the profit after cost
                    Triple("Service profit (after cost)", "+ ${money(p.serviceProfit)}", Color(14, 116, 144))
                else
                    Triple("Service income", "+ ${money(p.serviceIncome)}", Color(14, 116, 144)),
                Triple("Discounts", "\u2212 ${money(p.discounts)}", muted),
                Triple("Expenses", "\u2212 ${money(p.expenses)}", red)
            )
            // Three tiles and two 14 px gaps across 1100 px, so w = (1100 - 28) / 3 = 357.
            val gap = 14; val w = (PAGE_W - 2 * M - gap * 2) / 3
            triples.forEachIndexed { i, (label, value, color) ->
                val x = M + (i % 3) * (w + gap)
                // Index i / 3 picks the row, so the second row of tiles sits 86 px lower in the
                // sales report and 104 px lower in the profit report.
                val yy = (if (extra != null) 420 else 490) + (i / 3) * (if (extra != null) 86 else 104)
                g.color = Color(248, 250, 252); g.fillRoundRect(x, yy, w, if (extra != null) 76 else 90, 18, 18)
                g.color = line; g.stroke = BasicStroke(1.5f); g.drawRoundRect(x, yy, w, if (extra != null) 76 else 90, 18, 18)
                g.color = muted; text(g, label, x + 20, yy + (if (extra != null) 29 else 34), Font.PLAIN, 18)
                g.color = color; text(g, "$value $cur", x + 20, yy + (if (extra != null) 62 else 72), Font.BOLD, 24)
            }

            // ---- sales report: count tiles and payment tiles ----
            if (extra != null) {
                val pay = extra.payments
                // Counts goods pieces only, the same as the TOTAL row.
                val qty = p.categories.sumOf { it.quantity }
                val countTiles = listOf(
                    Triple("Invoices", pay.bills.toString(), ink),
                    Triple("Pieces sold", qty.toString(), ink),
                    Triple("Categories", p.categories.size.toString(), ink),
                    Triple("Items", p.products.size.toString(), ink)
                )
                // Four count tiles from y 600 to 662.
                renderTiles(g, 600, 62, countTiles)
                // When the money panel is shown, it carries the payment methods,
                // so these tiles would repeat the same numbers.
                if (extra.book == null) {
                    // Five payment tiles from 674 to 746; "Total received" adds cash, card and
                    // wallet and leaves out credit.
                    val paymentTiles = listOf(
                        Triple("Cash", "${money(pay.cashNet)} $cur", Color(5, 150, 105)),
                        Triple("Card", "${money(pay.cardNet)} $cur", Color(37, 99, 235)),
                        Triple("Mobile wallet", "${money(pay.walletNet)} $cur", Color(124, 58, 237)),
                        Triple("On credit", "${money(pay.due)} $cur", Color(217, 119, 6)),
                        Triple("Total received", "${money(pay.cashNet + pay.cardNet + pay.walletNet)} $cur", ink)
                    )
                    renderTiles(g, 674, 72, paymentTiles)
                }
            }
        }

        // ---- blocks ----
        var y = top
        // Uses the same block order and heights the paginator used, so blocks land where their
        // space was reserved.
        for (b in blocks) {
            when (b) {
                is Block.Heading -> {
                    // The title baseline sits 50 px down, inside the 56 or 70 px the heading
                    // takes.
                    g.color = accent; text(g, b.title, M, y + 50, Font.BOLD, 22)
                }
                is Block.TableHead -> {
                    // The grey header is 44 px inside the 50 px the block takes.
                    g.color = Color(241, 245, 249); g.fillRoundRect(M, y, PAGE_W - 2 * M, 44, 12, 12)
                    g.color = Color(51, 65, 85)
                    text(g, b.cols[0], cName, y + 30, Font.BOLD, 18)
                    // Six columns mean an item table (Item, Qty, Price, Sold, Cost, Profit); these
                    // x positions must match the six-column branch of the row drawing.
                    if (b.cols.size == 6) {  // item-level: table has 6 columns
                        text(g, b.cols[1], 540, y + 30, Font.BOLD, 18)
                        textRight(g, b.cols[2], 730, y + 30, Font.BOLD, 18)
                        textRight(g, b.cols[3], 880, y + 30, Font.BOLD, 18)
                        textRight(g, b.cols[4], 1030, y + 30, Font.BOLD, 18)
                        textRight(g, b.cols[5], cProfitR, y + 30, Font.BOLD, 18)
                    } else {
                        text(g, b.cols[1], cQty, y + 30, Font.BOLD, 18)
                        textRight(g, b.cols[2], cSoldR, y + 30, Font.BOLD, 18)
                        textRight(g, b.cols[3], cCostR, y + 30, Font.BOLD, 18)
                        textRight(g, b.cols[4], cProfitR, y + 30, Font.BOLD, 18)
                    }
                }
                is Block.Row -> {
                    // A bold total row's fill is painted over any shade, so a total row always
                    // looks the same.
                    if (b.shade) { g.color = Color(248, 250, 252); g.fillRect(M, y, PAGE_W - 2 * M, rowH) }
                    if (b.bold) { g.color = Color(241, 245, 249); g.fillRect(M, y, PAGE_W - 2 * M, rowH) }
                    // Text baseline about two thirds down the row: 31 for a 46 row, 25 for a 36
                    // row.
                    val ty = rowH * 2 / 3 + 1
                    val style = if (b.bold) Font.BOLD else Font.PLAIN
                    val six = b.cells.size == 6
                    val qx = if (six) 540 else cQty
                    // The name is cut with an ellipsis to fit before the Qty column: 540 - 84 - 20
                    // = 436 px in six-column rows, 526 px otherwise.
                    g.color = ink; text(g, fit(g, b.cells[0], qx - cName - 20, style, 19), cName, y + ty, style, 19)
                    g.color = muted; text(g, b.cells[1], qx, y + ty, style, 18)
                    // o shifts Sold, Cost and Profit one cell to the right in six-column rows,
                    // where cells[2] is the unit price; five-column rows draw cells 2, 3 and 4.
                    val o = if (six) 1 else 0
                    if (six) { g.color = muted; textRight(g, b.cells[2], 730, y + ty, style, 19) }
                    g.color = ink; textRight(g, b.cells[2 + o], if (six) 880 else cSoldR, y + ty, style, 19)
                    g.color = muted; textRight(g, b.cells[3 + o], if (six) 1030 else cCostR, y + ty, style, 19)
                    // A zero or small negative profit, down to -0.0005, still counts as green;
                    // only values below that are red.
                    g.color = when {
                        b.profit == null -> ink
                        b.profit < -0.0005 -> red                 // loss in red
                        else -> green
                    }
                    textRight(g, b.cells[4 + o], cProfitR, y + ty, Font.BOLD, 19)
                    // A divider is drawn under every row at its bottom edge.
                    g.color = line; g.drawLine(M, y + rowH, right, y + rowH)
                }
                is Block.Money -> moneyPanel(g, b.book, y + 6, cur, b.net)
                is Block.Note -> { g.color = b.color; text(g, fit(g, b.text, PAGE_W - 2 * M, Font.PLAIN, 17), M, y + 28, Font.PLAIN, 17) }
            }
            // Moves by the same height the paginator used, so drawing and page split stay in step.
            y += b.height
        }

        // footer
        g.color = line; g.drawLine(M, PAGE_H - 80, right, PAGE_H - 80)
        // The timestamp is taken when each page is drawn, so pages of one export may differ by
        // that small gap.
        g.color = muted
        text(g, "Generated by GPOS  •  ${CurrencyUtils.nowTimestamp()}", M, PAGE_H - 48, Font.PLAIN, 16)

        // Disposing the graphics context after the last draw frees it; the image keeps what was
        // drawn.
        g.dispose()
        return img
    }

    /** Money panel: money in and out on the left, money left now on the right. */
    private fun moneyPanel(g: Graphics2D, b: MoneyBook, top: Int, cur: String, net: Double) {
        // The panel is 300 tall, drawn inside the 316 the block reserves; mid = 710 divides the
        // money in and out column from the money left column.
        val x0 = M; val w = PAGE_W - 2 * M; val h = 300
        val mid = x0 + 640
        g.color = Color(248, 250, 252); g.fillRoundRect(x0, top, w, h, 20, 20)
        g.color = line; g.stroke = BasicStroke(1.5f); g.drawRoundRect(x0, top, w, h, 20, 20)

        // left column
        g.color = accent; text(g, "MONEY IN AND OUT", x0 + 24, top + 36, Font.BOLD, 20)
        // Signed values: amounts taken away are negated so they print with "- " in their own
        // colour.
        val rows = listOf(
            Triple("Total sales (returns taken off)", b.totalSales, ink),
            Triple("  − sold on credit (paid later)", -b.onCredit, Color(217, 119, 6)),
            Triple("Received now (cash + card + wallet)", b.receivedNow, ink),
            Triple("  + credit collected from customers", b.creditCollected, green),
            Triple("  + cash put in by owner", b.cashPutIn, green),
            Triple("  − paid out (expenses, owner, suppliers)", -b.paidOut, red),
        )
        // Six rows 38 px apart, from top + 78 to top + 268; labels are cut to 420 px so they end
        // before the numbers, which are right-aligned at mid - 24.
        rows.forEachIndexed { i, (label, v, c) ->
            val yy = top + 78 + i * 38
            g.color = muted; text(g, fit(g, label, mid - x0 - 220, Font.PLAIN, 19), x0 + 24, yy, Font.PLAIN, 19)
            // Prints the absolute value with a "- " prefix, so -12 shows as "- 12.000", never as
            // "-12.000".
            g.color = c; textRight(g, (if (v < 0) "- " else "") + money(kotlin.math.abs(v)), mid - 24, yy, Font.BOLD, 20)
            g.color = line; g.drawLine(x0 + 24, yy + 11, mid - 24, yy + 11)
        }

        // Vertical divider between the two columns, inset 20 px at the top and bottom.
        g.color = line; g.drawLine(mid, top + 20, mid, top + h - 20)

        // right column
        val rx = mid + 28; val rr = x0 + w - 24
        g.color = accent; text(g, "MONEY LEFT NOW", rx, top + 36, Font.BOLD, 20)
        val left = listOf(
            Triple("Cash in drawer", b.cashLeft, Color(5, 150, 105)),
            Triple("Card", b.cardLeft, Color(37, 99, 235)),
            Triple("Mobile wallet", b.walletLeft, Color(124, 58, 237)),
        )
        // Rows 42 px apart at top + 82, 124 and 166, which ends above the total bar at top + 200.
        left.forEachIndexed { i, (label, v, c) ->
            val yy = top + 82 + i * 42
            g.color = muted; text(g, label, rx, yy, Font.PLAIN, 20)
            g.color = c; textRight(g, (if (v < 0) "- " else "") + money(kotlin.math.abs(v)) + " $cur", rr, yy, Font.BOLD, 24)
        }
        g.color = ink; g.fillRoundRect(rx - 10, top + 200, rr - rx + 20, 52, 14, 14)
        g.color = Color.WHITE; text(g, "TOTAL MONEY", rx + 6, top + 236, Font.BOLD, 20)
        // Uses the rounded sum from MoneyBook.totalLeft, not the three values as drawn.
        textRight(g, "${money(b.totalLeft)} $cur", rr - 6, top + 238, Font.BOLD, 26)

        // what customers still owe is not in any wallet
        g.color = Color(180, 83, 9)
        // Drawn outside the total bar, so what customers owe is not part of TOTAL MONEY.
        text(g, "Customers still owe: ${money(b.customersOwe)} $cur", rx, top + 282, Font.PLAIN, 18)
    }

    /**
     * Rounds with round3, then always prints three decimals with a dot in the US locale; for
     * example -2.5 becomes "-2.500".
     */
    private fun money(v: Double) = "%.3f".format(java.util.Locale.US, CurrencyUtils.round3(v))

    /**
     * Picks a font for the whole string: SansSerif if it can draw every character, otherwise the
     * first listed font that is installed and can, otherwise SansSerif anyway.
     */
    private fun fontFor(text: String, style: Int, size: Int): Font {
        // Fall back to an installed font that can display the whole text
        val base = Font("SansSerif", style, size)
        // canDisplayUpTo returns -1 only when every character can be drawn.
        if (base.canDisplayUpTo(text) == -1) return base
        for (name in listOf("Nirmala UI", "Vrinda", "Segoe UI", "Arial Unicode MS")) {
            val f = Font(name, style, size)
            // Java gives back a substitute font when the name is not installed, so the family
            // check makes sure the named font really is present.
            if (f.family == name && f.canDisplayUpTo(text) == -1) return f
        }
        return base
    }

    /**
     * Draws with the left edge at x; y is the text baseline.
     */
    private fun text(g: Graphics2D, s: String, x: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size)
        OmrGlyph.draw(g, s, x, y)
    }

    /**
     * Right-aligns by starting at rightX minus the width OmrGlyph.width reports for the string in
     * the font just set.
     */
    private fun textRight(g: Graphics2D, s: String, rightX: Int, y: Int, style: Int, size: Int) {
        g.font = fontFor(s, style, size)
        OmrGlyph.draw(g, s, rightX - OmrGlyph.width(g, s), y)
    }

    /**
     * Returns s unchanged if it fits; otherwise it drops one character at a time until the rest
     * plus "…" fits, and a string that never fits becomes just "…".
     */
    private fun fit(g: Graphics2D, s: String, maxWidth: Int, style: Int, size: Int): String {
        g.font = fontFor(s, style, size)
        val fm = g.fontMetrics
        if (fm.stringWidth(s) <= maxWidth) return s
        var t = s
        // The width check includes the ellipsis, so the result never goes past maxWidth unless
        // even "…" alone is too wide.
        while (t.isNotEmpty() && fm.stringWidth(t + "\u2026") > maxWidth) t = t.dropLast(1)
        return t + "\u2026"
    }

    /** Row of tinted tiles, each with a small label and a big value. */
    private fun renderTiles(g: Graphics2D, y0: Int, h: Int, items: List<Triple<String, String, Color>>) {
        // Tiles share the content width with 12 px gaps; 4 tiles are (1100 - 36) / 4 = 266 px wide
        // and 5 tiles are (1100 - 48) / 5 = 210 px wide.
        val tw = (PAGE_W - 2 * M - 12 * (items.size - 1)) / items.size
        items.forEachIndexed { i, (label, value, color) ->
            val x = M + i * (tw + 12)
            Color(color.red, color.green, color.blue, 24)
            // light tint of the colour over white
            g.color = Color(255 - (255 - color.red) / 12, 255 - (255 - color.green) / 12, 255 - (255 - color.blue) / 12)
            // The fill is each colour channel moved eleven twelfths of the way to white; for
            // example a red value of 185 becomes 255 - 70 / 12 = 250.
            g.fillRoundRect(x, y0, tw, h, 16, 16)
            g.color = line; g.stroke = BasicStroke(1.5f); g.drawRoundRect(x, y0, tw, h, 16, 16)
            g.color = muted; text(g, label, x + 16, y0 + 26, Font.PLAIN, 17)
            // The value's baseline sits 14 px above the tile's bottom, so it adjusts to the 62 or
            // 72 px tile height.
            g.color = color; text(g, value, x + 16, y0 + h - 14, Font.BOLD, 24)
        }
    }
}
