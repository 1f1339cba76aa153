/*
 * Holds a fixed set of field labels as shared singleton values, each built as a LocalizedString
 * with English text first and, in most entries, Simplified Chinese text second. Template code can
 * refer to a field through one of these properties instead of repeating literal label text. The
 * object holds only read-only values, so no order of access needs to be kept.
 */
package tech.lorvovio.android.id_guard.model

object TemplateFieldNames {
    val appName = LocalizedString("App Name", "App名称")

    val title = LocalizedString("Title", "标题")
    val url = LocalizedString("Login page, URL", "登录网页，网址")
    val userName = LocalizedString("Username", "用户名")
    /**
     * The backticks only quote the identifier; callers still access the property as password.
     */
    val `password` = LocalizedString("Password", "密码")
    val note = LocalizedString("Note", "备忘")
    val attachment = LocalizedString("Attachment", "附件")

    val oneTimePassword = LocalizedString("One Time Password", "一次性密码")

    /**
     * emailUserName and email carry identical text in both languages, so the displayed label alone
     * cannot tell these two fields apart.
     */
    val emailUserName = LocalizedString("Email", "电子邮件")
    val birthday = LocalizedString("Birthday", "生日")
    val email = LocalizedString("Email", "电子邮件")
    val phoneNumber = LocalizedString("Phone Number", "电话号码")

    val idCard = LocalizedString("ID Card", "身份证件")

    val recoveryCode = LocalizedString("Recovery Code", "恢复代码")

    val secureNote = LocalizedString("Secure Note", "安全备忘")

    val authenticationPhone = LocalizedString("Authentication phone", "身份验证电话")
    val masterPasswordFile = LocalizedString("Master password file", "主密码文件")
    val backupPasswordFile = LocalizedString("Backup password file", "备份密码文件")

    val emergencyContact = LocalizedString("Emergency Contact", "紧急联系人")
    val rescueEmail = LocalizedString("Rescue Email", "救援电子邮件地址")
    val backupCode = LocalizedString("Backup Code", "备用验证码")
    val uniqueID = LocalizedString("Unique ID", "唯一ID")
    val huaweiID = LocalizedString("Huawei ID", "华为号")
    /**
     * Passes a single argument, unlike most entries; how the other language is filled from one
     * argument is decided by the LocalizedString constructor.
     */
    val qq = LocalizedString("QQ")
    val weixin = LocalizedString("WeChat", "微信")
    val xiaomiID = LocalizedString("MI Account", "小米ID")
    val securityQuestion = LocalizedString("Security Question", "安全问题")
    val securityAnswer = LocalizedString("Security Question Answer", "安全问题答案")
    val securityQuestion1 = LocalizedString("Security Question 1", "安全问题1")
    val securityAnswer1 = LocalizedString("Security Question Answer 1", "安全问题答案1")
    val securityQuestion2 = LocalizedString("Security Question 2", "安全问题2")
    val securityAnswer2 = LocalizedString("Security Question Answer 2", "安全问题答案2")
    val contact = LocalizedString("Contact", "联系人")

    val webBankPassword = LocalizedString("Web Bank Password")
    /**
     * Here the single argument is the Chinese text itself, as in inquiryBankPassword below.
     */
    val phoneBankPassword = LocalizedString("电话银行密码")
    val inquiryBankPassword = LocalizedString("查询密码")
    val paymentPassword = LocalizedString("Payment Password", "支付密码")
    val usbKeyPassword = LocalizedString("USB Key Password", "USB Key密码")

    val cardName = LocalizedString("Card Name", "卡片名")
    val paymentCard = LocalizedString("Payment Card", "银行卡")
    val cardNumber = LocalizedString("Card Number", "卡号")
    val cardIssuer = LocalizedString("Card Issuer", "发卡银行")
    val cardType = LocalizedString("Type(Visa, MasterCard...)", "类型（Visa，万事达...）")
    /**
     * Its Chinese text equals that of idExpirationDate, and idName shares its Chinese text with
     * firstName, so Chinese labels are not unique across fields.
     */
    val cardValidThrough = LocalizedString("Valid Through", "有效期")
    val cardholderName = LocalizedString("Cardholder Name", "持卡人名字")

    val account = LocalizedString("Account", "账号")
    val friendName = LocalizedString("Friend Name", "朋友名字")

    val idType = LocalizedString("ID Type", "证件类型")
    /**
     * The English text is the short word Number; the field's identity comes from the property
     * name, not from the label.
     */
    val idNumber = LocalizedString("Number", "证件号")
    val idName = LocalizedString("Name", "名字")
    val idIssueDate = LocalizedString("Issuance Date", "发证日期")
    val idExpirationDate = LocalizedString("Expiration Date", "有效期")
    val countryRegion = LocalizedString("Country/Region", "国家/地区")
    val prefix = LocalizedString("Prefix", "称谓")
    val gender = LocalizedString("Gender", "性别")
    val firstName = LocalizedString("First Name", "名字")
    val middleName = LocalizedString("Middle Name", "中间名")
    val lastName = LocalizedString("Last Name", "姓氏")
    val firstAddressLine = LocalizedString("First Address Line", "地址第一行")
    val secondAddressLine = LocalizedString("Second Address Line", "地址第二行")
    val city = LocalizedString("City", "城市")
    val zipCode = LocalizedString("Zip Code", "邮政编码")
}
