/*
 * Collects the variant settings of the app in public fields that start with shared defaults. The
 * constructor passes one fixed PharmacyType to setValuesFromPharmacyType. Its switch overwrites
 * only the fields that differ for that variant, so each field ends up holding either its
 * initializer or the value its case assigns. The LINDA case also replaces two static date formats
 * on MainController, so creating an instance changes formatting outside this object as well.
 */
package com.rentetor.apozept.Controllers.Customize;

import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CustomizeController {
    // Don't change this section
    /////////////////////////////////////////////////////////
    public boolean bindOnePharmacy = false;
    /**
     * Unlike bindOnePharmacy, which the ADG case sets, setValuesFromPharmacyType never touches
     * this flag, so it stays true for every variant.
     */
    public boolean bindPharmacyOnStart = true;
    /**
     * setValuesFromPharmacyType overwrites this first, so after construction it holds LINDA rather
     * than this initializer.
     */
    public PharmacyType pharmacyType = PharmacyType.APOZEPT;
    /**
     * Stays empty unless the LINDA case supplies a shop link.
     */
    public String storeLink = "";
    public String[] tutorialTexts = {"Fotografiere\ndein Rezept", "Und/oder schreibe\netwas", "Wähle eine Apotheke\nin deiner Nähe", "Verfolge deine Bestellung\nim Chat"};
    /**
     * The second to fourth text arrays start empty, and only the LINDA case fills them.
     */
    public String[] tutorialTexts2 = {};
    public String[] tutorialTexts3 = {};
    public String[] tutorialTexts4 = {};
    /**
     * Stays null for every variant except ADG, so any reader of it has to cope with null rather
     * than an empty array.
     */
    public String[] tutorialDescriptions = null;
    /**
     * Entries are resource ids. LINDA replaces neither this array nor the text colors, so under
     * the constructor's LINDA choice these four-entry defaults are the values in use.
     */
    public int[] tutorialBackgroundColors = {R.color.colorTutorial3, R.color.colorTutorial1, R.color.colorTutorial2, R.color.colorTutorial4};
    public int[] tutorialTextColors = {R.color.colorTutorialText3, R.color.colorTutorialText1, R.color.colorTutorialText2, R.color.colorTutorialText4};
    /**
     * Empty by default, and ADG sets it empty again, so only LINDA ends up with images.
     */
    public int[] tutorialImages = {};
    public int[] tutorialNextImages = {R.drawable.ic_tutorialnext3, R.drawable.ic_tutorialnext1, R.drawable.ic_tutorialnext1, R.drawable.ic_tutorialnext4};
    public String privacyBaseLink = "https://services.example/terms_of_use/?type=privacy";
    public String termsOfUseBaseLink = "https://services.example/terms_of_use/?type=toc";
    public String agreementBaseLink = "https://services.example/terms_of_use/?type=consentDeclaration";
    public String imprintBaseLink = "https://services.example/terms_of_use/?type=imprint";
    public String appInfoBaseLink = "https://services.example/appinfo/?os=1&type=0";
    public String updateId = "com.example.app";
    /**
     * Only LINDA swaps this layout.
     */
    public Integer branchSelectLayout = R.layout.pharmacy_info_view;
    /**
     * Boxed so that null can mean no color is set; only LINDA assigns one.
     */
    public Integer branchSelectOpeningTimesColor = null;
    public Boolean takeImageWithAlbumOption = true;
    /**
     * Only the ADG case sets this to true.
     */
    public Boolean useAdjust = false;

    /**
     * The field initializers have already run when this call overwrites them with the chosen
     * variant's values.
     */
    public CustomizeController() {
        // Change this
        /////////////////////////////////////////////////////////
        setValuesFromPharmacyType(PharmacyType.LINDA);
    }

    // Don't change here
    /////////////////////////////////////////////////////////
    void setValuesFromPharmacyType(PharmacyType pharmacyType) {
        // Assigned before the switch so that even the default branch leaves pharmacyType matching
        // the argument.
        this.pharmacyType = pharmacyType;
        switch (pharmacyType) {
            case ADG:
                this.bindOnePharmacy = true;
                this.useAdjust = true;
                // Six titles; the next line supplies six descriptions to go with them.
                this.tutorialTexts = new String[] {"SO FUNKTIONIERT´S", "AUSWAHL DEINER APOTHEKE", "VORBESTELLUNG", "REZEPT SCANNEN", "CHAT MIT APOTHEKE", "PAYBACK"};
                this.tutorialDescriptions = new String[] {"Schritt für Schritt erklärt", "Ganz bequem per QR-Code oder per Texteingabe.", "Erstelle ein Bild von einem Rezept oder Produkt.", "Erstelle ein Bild von einem Rezept und sende es direkt an deine Apotheke.", "Verfolge den Status deiner Bestellung. Der Chat ist deine direkte Verbindung in die Apotheke deiner Wahl.", "Bei ausgewählten Apotheken erhältst du durch Nutzung der Vorbestellfunktion täglich 50 PAYBACK Punkte. Beachte dazu die Bedingungen in den Einstellungen."};
                this.tutorialBackgroundColors = new int[] {R.color.colorTutorial3, R.color.colorTutorial1, R.color.colorTutorial2, R.color.colorTutorial4, R.color.colorTutorial4};
                this.tutorialTextColors = new int[] {R.color.colorTutorialText3, R.color.colorTutorialText1, R.color.colorTutorialText2, R.color.colorTutorialText4, R.color.colorTutorialText4};
                // Set explicitly to an empty array, not null.
                this.tutorialImages = new int[] {};
                this.tutorialNextImages = new int[] {R.drawable.ic_tutorialnext, R.drawable.ic_tutorialnext, R.drawable.ic_tutorialnext, R.drawable.ic_tutorialnext, R.drawable.ic_tutorialnext};
                this.updateId = "com.example.app.variant1";
                break;
            case LINDA:
                // LINDA switches branch selection to another layout and gives its opening times a
                // color.
                this.branchSelectLayout = R.layout.branch_pharmacy_info_view;
                this.branchSelectOpeningTimesColor = R.color.colorOpeningTimes;
                this.storeLink = "https://demoshop.example";
                // The eight entries here and in tutorialTexts2 read as the first and second halves
                // of each title.
                this.tutorialTexts = new String[] {"WÄHLEN SIE EINE", "FOTOGRAFIEREN SIE", "UND/ODER SCHREIBEN", "VERFOLGEN SIE IHRE", "JETZT VORBESTELLEN UND", "PROFITIEREN SIE VON", "EINFACH VORHANDENE", "REZEPTFREIE MEDIKAMENTE"};
                this.tutorialTexts2 = new String[] {"APOTHEKE IN IHRER NÄHE", "IHR REZEPT", "SIE ETWAS", "BESTELLUNG IM CHAT", "VOR ORT PUNKTE SAMMELN!*", "LOKALEN BOTENDIENSTEN", "BESTELLUNG WIEDERHOLEN", "ÜBER NAME ODER PZN SUCHEN"};
                this.tutorialTexts3 = new String[] {"", "", "", "", "", "", "", "", ""};
                this.tutorialTexts4 = new String[] {"", "", "", "", "", "Alle Details zu diesem Service stimmt die jeweilge\nApotheke mit Ihnen im Rahmen der Vorbestellung\nab. Sie müssen nur ihr Interesse bekunden.",
                        "Sie benötigen regelmäßig die gleichen Medikamente?\nDann wiederholen Sie einfach eine bereits getätigte\nVorbestellung aus Ihrem Menü \"MEINE BESTELLUNGEN\"\nüber dieses Symbol. Bitte beachten Sie bitte, dass Rezepte\nnicht automatisch übernommen werden dürfen!",
                        "Derzeit können Sie können nach Produktnamen oder\nPharmazentralnummer suchen und Vorbestellmengen\ndefinieren"};
                this.tutorialImages = new int[] {R.drawable.ic_tutorialimagelinda3, R.drawable.ic_tutorialimagelinda1,
                        R.drawable.ic_tutorialimagelinda2, R.drawable.ic_tutorialimagelinda4, R.drawable.ic_tutorialimagelinda6, R.drawable.ic_tutorialimagelinda7,
                        R.drawable.ic_tutorialimagelinda8, R.drawable.ic_tutorialimagelinda9};
                // These are static formatters, so every later use of them is affected. The pattern
                // prints the full German weekday name, day.month.two-digit year and 24-hour time
                // with a literal Uhr, with a line break before the time.
                MainController.openOrdersDateFormat = new SimpleDateFormat("EEEE, dd.MM.yy\nHH:mm 'Uhr'", Locale.GERMANY);
                // Same pattern for the chat, with a comma in place of the line break.
                MainController.chatDateFormat = new SimpleDateFormat("EEEE, dd.MM.yy, HH:mm 'Uhr'", Locale.GERMANY);
                this.updateId = "com.example.app.variant2";
                break;

            // APOZEPT lands here, so it keeps every initializer and only pharmacyType changes.
            default:
                break;
        }
    }
}
