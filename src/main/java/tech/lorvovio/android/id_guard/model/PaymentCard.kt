/*
 * Identifies a payment card from its number. parse first looks up the six-digit prefix in a fixed
 * table; otherwise the association reported by CardAssociation.parse picks which lookups run, and
 * merge fills gaps in one result from another. Issuer names go through getIssuerName, which maps
 * listed bank spellings in English or Chinese to a LocalizedString, or else strips a trailing
 * company suffix. The companion's tables depend on one another, so their declaration order
 * matters. Cards are mutable: parse sets isUnionPayAssociated on the card it returns, and cardType
 * and cardName turn a card into display text.
 */
package tech.lorvovio.android.id_guard.model

/**
 * isUnionPayAssociated defaults to false and is set only by parse, and only for numbers of six or
 * more characters.
 */
data class PaymentCard(var issuer: LocalizedString, var association: CardAssociation, var type: CardType, var isUnionPayAssociated: Boolean = false) {
    companion object {
        /**
         * This empty-named issuer is the "not known" marker, and merge treats an issuer equal to
         * it as missing. It must stay declared before unknown, which is built from it during
         * companion initialization.
         */
        val unknownCardIssuer = LocalizedString("")

        /**
         * parse returns this shared fallback for a number of six or more characters that has no
         * prefix-table entry and whose association parses as Unknown.
         */
        val unknown = PaymentCard(unknownCardIssuer, CardAssociation.Unknown, CardType.Unknown)

        /**
         * Resolves a card number by precedence: the fixed prefix table first, then lookups chosen
         * by association. For a number starting 518713, the table alone gives a China Merchants
         * Bank MasterCard credit card and no helper is called. For an unlisted MasterCard number,
         * only MasterCardHelper is asked.
         */
        fun parse(cardNumber: String): PaymentCard {
            // Under six characters there is no full prefix to look up, so only the association is
            // derived and issuer and type stay unknown. The early return also skips the
            // UnionPay-association check, so that flag stays false.
            if (cardNumber.length < 6) {
                return PaymentCard(unknownCardIssuer, CardAssociation.parse(cardNumber), CardType.Unknown)
            }

            // The key is exactly the first six characters, and because the length is at least 6
            // here, prefix(6) always returns six. A hit wins over every helper lookup.
            var card = knownPaymentCards[cardNumber.prefix(6)]
            if (card == null) {
                when (val association = CardAssociation.parse(cardNumber)) {
                    CardAssociation.Unknown -> card = unknown
                    // MasterCard numbers consult MasterCardHelper alone with no merge, so any
                    // Unknown field in its answer stays unknown.
                    CardAssociation.MasterCard -> card = MasterCardHelper.queryMasterCard(cardNumber)
                    // The else branch does exactly the same for every other association. Both
                    // queries run before merge; UnionPay's answer is the main one, and
                    // Iannuttall's only fills fields the main one left unknown.
                    CardAssociation.UnionPay -> card = merge(cardNumber, UnionPayHelper.queryUnionPay(cardNumber), IannuttallHelper.queryIannuttall(cardNumber))
                    else -> card = merge(cardNumber, UnionPayHelper.queryUnionPay(cardNumber), IannuttallHelper.queryIannuttall(cardNumber))
                }
            }

            // Runs for every number that reaches this point, table hit or not, and overwrites the
            // field on the instance being returned.
            card.isUnionPayAssociated = UnionPayHelper.isUnionPayAssociated(cardNumber)

            return card
        }

        /**
         * Fills each field of main that is still unknown and returns that same mutated object, not
         * a copy. The association is re-derived from the number itself, while type and issuer come
         * from secondary, and secondary's association is never used. For example, a main with
         * Unknown type and unknownCardIssuer, plus a secondary with Credit type and issuer X,
         * gives main with type Credit and issuer X.
         */
        private fun merge(cardNumber: String, main: PaymentCard, secondary: PaymentCard): PaymentCard {
            if (main.association == CardAssociation.Unknown) {
                main.association = CardAssociation.parse(cardNumber)
            }
            if (main.type == CardType.Unknown) {
                main.type = secondary.type
            }
            // The comparison uses ==, so LocalizedString's equals decides whether the issuer
            // counts as missing.
            if (main.issuer == this.unknownCardIssuer) {
                main.issuer = secondary.issuer
            }

            return main
        }

        // Strips a trailing company suffix (and a comma before it) from the issuer name
        private fun getSimpleIssuerName(issuer: String): String {
            // Matching runs on an upper-cased copy, but the cut is taken from the trimmed
            // original, so the returned name keeps its own letter case.
            val issuerTrait = issuer.trim()
            val normalizedIssuer = issuerTrait.uppercase()
            // The first match wins and only one suffix is removed, so list order matters. "X CO.,
            // LTD" hits " CO., LTD" and becomes "X". If " LTD" were checked first, it would give
            // "X CO.,", and then "X CO." after the comma step.
            for (t in knownCompanyTraits) {
                if (normalizedIssuer.endsWith(t)) {
                    var name = issuerTrait.substring(0, issuerTrait.length - t.length)
                    // The suffix length includes its leading space, so a comma just before that
                    // space is what remains. For example, "Foo Bank, Ltd" loses " LTD" to become
                    // "Foo Bank,", and this step then drops the comma to give "Foo Bank".
                    if (name.endsWith(",")) {
                        name = name.substring(0, name.length - 1)
                    }
                    return name
                }
            }

            // With no match, the untrimmed input is returned, whereas the matched path works on
            // the trimmed text.
            return issuer
        }

        /**
         * Looks up the upper-cased full issuer string exactly; upper-casing leaves Chinese
         * characters unchanged, so Chinese keys match as written. Anything not listed falls back
         * to the suffix-stripped name as a one-argument LocalizedString, e.g. "UNIVERSAL BANK SAL"
         * becomes "UNIVERSAL BANK".
         */
        fun getIssuerName(issuer: String): LocalizedString {
            return this.knownBanks[issuer.uppercase()] ?: LocalizedString(getSimpleIssuerName(issuer))
        }

        /**
         * This must be initialized before knownPaymentCards, whose entries call getIssuerName
         * during companion setup.
         */
        private val knownCompanyTraits = run {
            val traits = listOf("Corp.", "CO., LTD", "CO., LTD.", "LIMITED", "Ltda", "Ltd", "LTD.", "Limited Co.", "S.A.L", "S.A.L.", "SAL", "S.A.", "S/A", "S.A.E", "S.A.E.", "SPA", "S.R.L.", "N.A.", "The", "INC.", "PLC", "PLC.", "LLC", "AG", "AS", "A.S.")

            // Each suffix is upper-cased to match normalizedIssuer and given a leading space, so
            // it only matches a whole trailing word: "SAL" alone would cut the end off
            // "UNIVERSAL", but " SAL" does not.
            traits.map { " ${it.uppercase()}" }
        }

        /**
         * Maps English and Chinese issuer spellings to one LocalizedString per bank, so variant
         * spellings collapse into one display name. Lookups come through getIssuerName with an
         * upper-cased key. If a key were listed twice, mapOf would keep the later value. This map
         * has to be built before knownPaymentCards.
         */
        private val knownBanks = run {
            mapOf<String, LocalizedString>(
                    "CHINA GUANGFA BANK CO., LTD" to LocalizedString("China Guangfa Bank", "广发银行"),
                    "BEIJING RURAL COMMERCIAL BANK CO., LTD." to LocalizedString("Beijing Rural Commercial Bank", "北京农商银行"),
                    "CHINA CITIC BANK" to LocalizedString("China CITIC Bank", "中信银行"),
                    "SICHUAN TIANFU BANK CO., LTD." to LocalizedString("Sichuan Tianfu Bank","四川天府银行"),
                    "SHANGHAI RURAL COMMERCIAL BANK CO., LTD." to LocalizedString("Shanghai Rural Commercial Bank","上海农商银行"),
                    "NANCHANG RURAL COMMERCIAL BANK CO., LTD." to LocalizedString("Nanchang Rural Commercial Bank","南昌农商银行"),
                    "BANK OF CHINA LIMITED" to LocalizedString("Bank of China", "中国银行"),
                    "INDUSTRIAL AND COMMERCIAL BANK OF CHINA LIMITED" to LocalizedString("Industrial and Commercial Bank of China", "工商银行"),
                    "AGRICULTURAL BANK OF CHINA, THE" to LocalizedString("Agricultural Bank of China", "农业银行"),
                    "CHINA CONSTRUCTION BANK" to LocalizedString("China Construction Bank", "建设银行"),
                    "CHINA MINSHENG BANKING CORPORATION LTD." to LocalizedString("China Minsheng Bank", "民生银行"),
                    "JILIN JIUTAI RURAL COMMERCIAL BANK CO., LTD." to LocalizedString("Jilin Jiutai Rural Commercial Bank","吉林九台农商银行"),
                    "CHINA MERCHANTS BANK" to LocalizedString("China Merchants Bank", "招商银行"),
                    "ZHONGYUAN BANK CO., LTD." to LocalizedString("Zhongyuan Bank","中原银行"),
                    "HUA XIA BANK CO. LTD." to LocalizedString("Hua Xia Bank", "华夏银行"),
                    "BANK OF SHANGHAI" to LocalizedString("Bank of Shanghai", "上海银行"),
                    "SHANGHAI PUDONG DEVELOPMENT BANK" to LocalizedString("Shanghai Pudong Development Bank", "浦发银行"),
                    "INDUSTRIAL BANK CO., LTD" to LocalizedString("Industrial Bank", "兴业银行"),
                    "BANK OF NINGBO CO., LTD." to LocalizedString("Bank of Ningbo","宁波银行"),
                    "CHINA EVERBRIGHT BANK" to LocalizedString("China Everbright Bank", "光大银行"),
                    "HARBIN BANK CO., LTD." to LocalizedString("Harbin Bank", "哈尔滨银行 "),
                    "PING AN BANK CO., LTD." to LocalizedString("Ping An Bank","平安银行"),
                    "BANK OF SUZHOU CO., LTD." to LocalizedString("Bank of Suzhou","苏州银行"),
                    "BANK OF HEBEI CO., LTD." to LocalizedString("Bank of Hebei", "河北银行"),
                    "BANK OF JIUJIANG CO., LTD." to LocalizedString("Bank of Jiujiang","九江银行"),
                    "BANK OF QINGDAO CO., LTD." to LocalizedString("Bank of Qingdao","青岛银行"),
                    "BANK OF COMMUNICATIONS" to LocalizedString("Bank of Communications", "交通银行"),
                    "ZHEJIANG CHOUZHOU COMMERCIAL BANK CO., LTD." to LocalizedString("Zhejiang Chouzhou Commercial Bank","浙江稠州商业银行"),
                    "JINSHANG BANK CO., LTD."	to	LocalizedString("Jinshang Bank","晋商银行"),
                    "SHENZHEN RURAL COMMERCIAL BANK CO., LTD." to	LocalizedString("Shenzhen Rural Commercial Bank","深圳农商银行"),
                    "CITIBANK (CHINA) CO., LTD"	to	LocalizedString("Citibank","花旗银行"),
                    "POSTAL SAVINGS BANK OF CHINA"	to	LocalizedString("Postal Savings Bank of China","邮政储蓄银行"),
                    "HSBC BANK (CHINA) COMPANY LIMITED"	to	LocalizedString("The Hongkong and Shanghai Bank","汇丰银行"),
                    "STANDARD CHARTERED BANK (CHINA) LIMITED" to	LocalizedString("Standard Chartered Bank (China)","渣打银行"),
                    "JIANGSU CHANGSHU RURAL COMMERCIAL BANK CO.,LTD." to	LocalizedString("Jiangsu Changshu Rural Commercial Bank","常熟农商银行"),
                    "NANYANG COMMERCIAL BANK (CHINA), LIMITED."	to	LocalizedString("Nanyang Commercial Bank (China)","南洋商业银行"),
                    "BANK OF BEIJING CO., LTD. "	to	LocalizedString("Bank of Beijing","北京银行"),
                    "BANK OF EAST ASIA (CHINA) LIMITED, THE" to	LocalizedString("Bank of East Asia (China)","东亚银行"),
                    "ZHEJIANG RURAL CREDIT UNION"	to	LocalizedString("Zhejiang Rural Credit Union","浙江农信社"),
                    "BANK OF NANJING CO., LTD." to	LocalizedString("Bank Of Nanjing","南京银行"),
                    "JIANGSU ZHANGJIAGANG RURAL COMMERCIAL BANK CO., LTD" to LocalizedString("Jiangsu Zhangjiagang Rural Commercial Bank","张家港农商银行"),
                    "JIANGSU JIANGNAN RURAL COMMERCIAL BANK CO., LTD" to LocalizedString("Jiangsu Jiangnan Rural Commercial Bank","江苏江南农商银行"),
                    "GUILIN BANK CORPORATION LIMITED"	to	LocalizedString("Guilin Bank","桂林银行"),
                    "CHINA UNIONPAY CO., LTD." to LocalizedString("China UnionPay", "中国银联"),
                    "CHINA BOHAI BANK CO., LTD." to LocalizedString("China Bohai Bank","渤海银行"),
                    "JILIN BANK CO., LTD" to LocalizedString("Bank of Jilin","吉林银行"),
                    "JIANGXI BANK CO., LTD."	to	LocalizedString("Jiangxi Bank","江西银行"),
                    "BANK OF DONGGUAN CO., LTD"	to	LocalizedString("Bank of Dongguan","东莞银行"),
                    "SHENGJING BANK CO., LTD"	to	LocalizedString("Shengjing Bank","盛京银行"),
                    "邮储银行"	to	LocalizedString("Postal Savings Bank of China","邮政储蓄银行"),
                    "邮政储蓄银行"	to	LocalizedString("Postal Savings Bank of China","邮政储蓄银行"),
                    "邮储银行河南分行"	to	LocalizedString("Postal Savings Bank of China","邮政储蓄银行"),
                    "中国邮政储蓄银行信用卡中心"	to	LocalizedString("Postal Savings Bank of China","邮政储蓄银行"),
                    "工商银行"	to	LocalizedString("Industrial and Commercial Bank of China","工商银行 "),
                    "中国工商银行"	to	LocalizedString("Industrial and Commercial Bank of China","工商银行 "),
                    "中国工商银行(亚洲)有限公司"	to	LocalizedString("ICBC(Asia)","工商银行(亚洲) "),
                    "中国工商银行(亚洲)"	to	LocalizedString("ICBC(Asia)","工商银行(亚洲) "),
                    "农业银行"	to	LocalizedString("Agricultural Bank of China","农业银行"),
                    "中国农业银行贷记卡"	to	LocalizedString("Agricultural Bank of China","农业银行"),
                    "中国银行"	to	LocalizedString("Bank of China","中国银行"),
                    "Bank Of China Australia"	to	LocalizedString("Bank Of China Australia","中国银行（澳大利亚）"),
                    "中国银行（澳大利亚）"	to	LocalizedString("Bank Of China Australia","中国银行（澳大利亚）"),
                    "建设银行"	to	LocalizedString("China Construction Bank","建设银行"),
                    "中国建设银行"	to	LocalizedString("China Construction Bank","建设银行"),
                    "建行厦门分行"	to	LocalizedString("China Construction Bank","建设银行"),
                    "交通银行"	to	LocalizedString("Bank of Communications","交通银行"),
                    "中信银行"	to	LocalizedString("China CITIC Bank","中信银行"),
                    "中信银行信用卡中心"	to	LocalizedString("China CITIC Bank","中信银行"),
                    "光大银行"	to	LocalizedString("China Everbright Bank","光大银行"),
                    "中国光大银行"	to	LocalizedString("China Everbright Bank","光大银行"),
                    "华夏银行"	to	LocalizedString("Hua Xia Bank","华夏银行"),
                    "民生银行"	to	LocalizedString("China Minsheng Bank","民生银行"),
                    "中国民生银行"	to	LocalizedString("China Minsheng Bank","民生银行"),
                    "广发银行股份有限公司"	to	LocalizedString("China Guangfa Bank","广发银行"),
                    "广东发展银行"	to	LocalizedString("China Guangfa Bank","广发银行"),
                    "广州农商银行"	to	LocalizedString("广州农商银行"),
                    "广州农村商业银行"	to	LocalizedString("广州农商银行"),
                    "广州农村商业银行股份有限公司"	to	LocalizedString("广州农商银行"),
                    "平安银行"	to	LocalizedString("Ping An Bank","平安银行"),
                    "平安银行（借记卡）"	to	LocalizedString("Ping An Bank","平安银行"),
                    "深圳发展银行"	to	LocalizedString("Ping An Bank","平安银行"),
                    "平安银行股份有限公司"	to	LocalizedString("Ping An Bank","平安银行"),
                    "厦门银行股份有限公司"	to	LocalizedString("厦门银行"),
                    "焦作市商业银行"	to	LocalizedString("焦作中旅银行"),
                    "广州银行股份有限公司"	to	LocalizedString("广州银行"),
                    "河北银行股份有限公司"	to	LocalizedString("河北银行"),
                    "乌鲁木齐市商业银行"	to	LocalizedString("乌鲁木齐银行"),
                    "珠海华润银行股份有限公司"	to	LocalizedString("珠海华润银行"),
                    "南昌银行"	to	LocalizedString("江西银行"),
                    "招商银行"	to	LocalizedString("China Merchants Bank","招商银行"),
                    "招商银行信用卡中心"	to	LocalizedString("China Merchants Bank","招商银行"),
                    "兴业银行"	to	LocalizedString("Industrial Bank","兴业银行"),
                    "浦东发展银行"	to	LocalizedString("Shanghai Pudong Development Bank","浦发银行"),
                    "浦发银行信用卡中心"	to	LocalizedString("Shanghai Pudong Development Bank","浦发银行"),
                    "花旗银行"	to	LocalizedString("Citibank","花旗银行"),
                    "花旗银行(中国)有限公司"	to	LocalizedString("Citibank","花旗银行"),
                    "花旗中国"	to	LocalizedString("Citibank","花旗银行"),
                    "汇丰银(中国)有限公司"	to	LocalizedString("The Hongkong and Shanghai Bank","汇丰银行"),
                    "汇丰银行（中国）"	to	LocalizedString("The Hongkong and Shanghai Bank","汇丰银行"),
                    "渣打银行中国有限公司"	to	LocalizedString("Standard Chartered Bank","渣打银行"),
                    "渣打银行(中国)"	to	LocalizedString("Standard Chartered Bank","渣打银行"),
                    "北京农商行"	to	LocalizedString("Beijing Rural Commercial Bank","北京农商银行"),
                    "常熟市农村商业银行"	to	LocalizedString("Jiangsu Changshu Rural Commercial Bank","常熟农商银行"),
                    "常熟农村商业银行"	to	LocalizedString("Jiangsu Changshu Rural Commercial Bank","常熟农商银行"),
                    "DISCOVER FINANCIAL SERVICES，I" to LocalizedString("Discover"),
                    "BANGKOK BANK PUBLIC COMPANY LI" to LocalizedString("Bangkok Bank"),
                    "BANGKOK BANK PCL" to LocalizedString("Bangkok Bank"),
                    "CAMBODIA MEKONG BANK PL" to LocalizedString("Cambodia Mekong Bank"),
                    "INDUSTRIAL AND COMMERCIAL BANK OF CHINA" to LocalizedString("Industrial and Commercial Bank of China", "工商银行 "),
                    "BANK OF CHINA" to LocalizedString("Bank of China", "中国银行"),
                    "ICBC" to LocalizedString("Industrial and Commercial Bank of China", "工商银行 "),
                    "CN ICBC" to LocalizedString("Industrial and Commercial Bank of China", "工商银行 "),
                    "BANK OF NANJING" to LocalizedString("Bank Of Nanjing","南京银行"),
                    "CHINA HUAXIA BANK" to LocalizedString("Hua Xia Bank","华夏银行"),
                    "ZHESHANG BANK" to LocalizedString("浙商银行"),


                    "INDUSTRIAL AND COMMERCIAL BANK OF CHINA, LTD." to LocalizedString("Industrial and Commercial Bank of China", "工商银行 "),
                    "BANK OF CHINA, LTD."	to	LocalizedString("Bank of China", "中国银行"),
                    "CHINA MINSHENG BANKING CORP., LTD."	to		LocalizedString("China Minsheng Bank", "民生银行"),
                    "BOC CREDIT CARD (INTERNATIONAL), LTD."	to		LocalizedString("Bank of China", "中国银行"),
                    "HONGKONG AND SHANGHAI BANKING CORP., LTD."	to		LocalizedString("The Hongkong and Shanghai Bank","汇丰银行"),
                    "AGRICULTURAL BANK OF CHINA"	to		LocalizedString("Agricultural Bank of China","农业银行"),
                    "HUA XIA BANK CO., LTD."	to		LocalizedString("Hua Xia Bank","华夏银行"),
                    "CHINA GUANGFA BANK CO., LTD."	to		LocalizedString("China Guangfa Bank","广发银行"),
                    "BANK OF BEIJING CO., LTD."	to		LocalizedString("Bank of Beijing","北京银行"),
                    "INDUSTRIAL BANK CO., LTD."	to		LocalizedString("Industrial Bank","兴业银行"),
                    "CITIBANK (CHINA) CO., LTD."	to		LocalizedString("Citibank","花旗银行"),
                    "GUANGDONG DEVELOPMENT BANK"	to		LocalizedString("China Guangfa Bank","广发银行"),
                    "CHINA CONSTRUCTION BANK CORPORATION"	to		LocalizedString("China Construction Bank","建设银行"),
                    "BANK OF EAST ASIA(CHINA), LTD."	to		LocalizedString("Bank of East Asia (China)","东亚银行"),
                    "CITICORP"	to		LocalizedString("Citibank","花旗银行"),
                    "CITIBANK INTERNATIONAL"	to		LocalizedString("Citibank","花旗银行"),
                    "CITIBANK"	to		LocalizedString("Citibank","花旗银行"),
                    "SHENZHEN DEVELOPMENT BANK LIMITED"	to		LocalizedString("Ping An Bank","平安银行"),
                    "SHENZHEN DEVELOPMENT BANK, LTD."	to		LocalizedString("Ping An Bank","平安银行"),
                    "STANDARD CHARTERED BANK"	to		LocalizedString("Standard Chartered Bank","渣打银行"),
                    "BANK OF COMMUNICATIONS HONG KONG,"	to		LocalizedString("Bank of Communications","交通银行"),
                    "BANK OF BEIJING"	to		LocalizedString("Bank of Beijing","北京银行"),
                    "HANG SENG BANK, LTD."	to		LocalizedString("Hang Seng Bank", "恒生银行"),
                    "INDUSTRIAL &AMP; COMMERCIAL BANK OF CHINA"	to		LocalizedString("Industrial and Commercial Bank of China", "工商银行 "),
                    "BANK OF AMERICA N.T. AND, S.A."	to		LocalizedString("Bank of America","美国银行"),
                    "DBS BANK (HONG KONG), LTD."	to		LocalizedString("DBS Bank","星展银行"),
                    "UNITED CHINESE BANK, LTD."	to		LocalizedString("China UnionPay","中国银联"),
                    "STANDARD CHARTERED BANK (HONG KONG), LTD."	to		LocalizedString("Standard Chartered Bank","渣打银行"),
                    "SHANGHAI COMMERCIAL BANK, LTD."	to		LocalizedString("Shanghai Commercial Bank","上海商业银行"),
                    "HANKOU BANK CO. LTD"	to		LocalizedString("Hankou Bank","汉口银行"),
                    "BANK OF AMERICA (ASIA), LTD."	to		LocalizedString("Bank of America","美国银行"),
                    "BANK OF EAST ASIA, LTD."	to		LocalizedString("Bank of East Asia (China)","东亚银行")
            )
        }

        /**
         * Holds six-digit prefixes whose card is known outright; a hit here bypasses every helper
         * lookup in parse. Each issuer goes through getIssuerName, so it resolves via knownBanks
         * or falls back to suffix stripping. That call is why this map must be declared after
         * knownBanks and knownCompanyTraits.
         */
        private val knownPaymentCards = run {
            mapOf<String, PaymentCard>(
                    // JCB
                    // Bank of China
                    "356817" to PaymentCard(getIssuerName("中国银行"), CardAssociation.JCB, CardType.Credit),

                    // AmEx
                    // China Merchants Bank
                    "370288" to PaymentCard(getIssuerName("招商银行"), CardAssociation.AmEx, CardType.Credit),

                    // Visa
                    // Citibank
                    "410039" to PaymentCard(getIssuerName("CITIBANK"), CardAssociation.Visa, CardType.Credit),
                    // Guangzhou Rural Commercial Bank
                    "430158" to PaymentCard(getIssuerName("广州农商银行"), CardAssociation.Visa, CardType.Credit),
                    // CITIC Bank
                    "438540" to PaymentCard(getIssuerName("中信银行"), CardAssociation.Visa, CardType.Credit),
                    // China Merchants Bank
                    "451461" to PaymentCard(getIssuerName("招商银行"), CardAssociation.Visa, CardType.Credit),
                    // Shanghai Pudong Development Bank
                    "478060" to PaymentCard(getIssuerName("浦东发展银行"), CardAssociation.Visa, CardType.Credit),

                    // MasterCard
                    // China Merchants Bank
                    "518713" to PaymentCard(getIssuerName("招商银行"), CardAssociation.MasterCard, CardType.Credit),
                    // China Construction Bank
                    "532458" to PaymentCard(getIssuerName("建设银行"), CardAssociation.MasterCard, CardType.Credit)
            )
        }
    }

    /**
     * Produces "<association>+<UnionPay> <type>" when the card is also UnionPay-associated and
     * "<association> <type>" otherwise, with each part taken as the localized text of its name.
     */
    val cardType: String get() {
        if (this.isUnionPayAssociated) {
            return "${this.association.localizedName.localized}+${CardAssociation.UnionPay.localizedName.localized} ${this.type.localizedName.localized}"
        } else {
            return "${this.association.localizedName.localized} ${this.type.localizedName.localized}"
        }
    }

    /**
     * Joins issuer and type with a space; trim removes the stray space when the issuer's localized
     * text is empty, so an unknown issuer yields just the type text.
     */
    val cardName: String get() {
        return "${this.issuer.localized} ${this.type.localizedName.localized}".trim()
    }
}

// 取前 length 个字符，不足时返回整个字符串
fun String.prefix(length: Int): String = substring(0, minOf(length, this.length))
