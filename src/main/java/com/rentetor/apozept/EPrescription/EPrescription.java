/*
 * Parses an e-prescription XML document into a flat map of text values and a list of medication
 * rows, shows them in optional views of an activity layout, and converts itself to and from a JSON
 * record for storage. loadFromXML walks the DOM recursively and keys each element by the names of
 * its ancestors below the root, joined with underscores. Verordnungszeilen elements become
 * PrescriptionRow entries instead of map values. setFromJson restores only the stored strings and
 * flags and then reparses xmlString, so data and prescriptionRows are rebuilt from the XML.
 * setToActivityLayout looks every view up by resource name, so a layout may leave any of them out.
 */
package com.rentetor.apozept.EPrescription;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Static;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EPrescription {
    /**
     * Keys are underscore-joined element paths such as "Versicherter_Person_Vorname"; values are
     * the text of that element.
     */
    public Map<String, String> data = new HashMap<>();
    /**
     * Kept in document order; only Verordnungszeilen elements that have an Unstrukturiert
     * descendant add a row.
     */
    public ArrayList<PrescriptionRow> prescriptionRows = new ArrayList<>();
    public String xmlString;
    /**
     * Stored under the key "redeemded" by both getAsJson and setFromJson.
     */
    public boolean redeemed = false;
    public String qrCodeString;
    public String prescriptionId;
    /**
     * A deleted prescription stays in the controller's id map but leaves its list.
     */
    public boolean deleted;

    /**
     * getElementsByTagName searches all descendants, so this returns the first match in document
     * order at any depth, or null when there is none.
     */
    private String getXMLFieldString(Element parentElement, String fieldName) {
        NodeList nodeList = parentElement.getElementsByTagName(fieldName);
        if (nodeList!= null && nodeList.getLength() > 0) {
            return nodeList.item(0).getTextContent();
        } else {
            return null;
        }
    }

    /**
     * True only for the exact text "true"; a missing tag or any other text gives false, so the
     * result is never null.
     */
    private Boolean getXMLFieldBoolean(Element parentElement, String fieldName) {
        NodeList nodeList = parentElement.getElementsByTagName(fieldName);
        if (nodeList!= null && nodeList.getLength() > 0) {
            return nodeList.item(0).getTextContent().equals("true");
        } else {
            return false;
        }
    }

    /**
     * Only the first Unstrukturiert descendant is read, so each Verordnungszeilen element yields
     * at most one row.
     */
    private void addPrescriptionRow(Node node) {
        Element rowElement = (Element)node;
        NodeList nodeList = rowElement.getElementsByTagName("Unstrukturiert");
        if (nodeList.getLength() > 0) {
            PrescriptionRow row = new PrescriptionRow();
            Element nodeElement = (Element)nodeList.item(0);
            row.autIdem = getXMLFieldBoolean(nodeElement, "AutIdem");
            row.freitext = getXMLFieldString(nodeElement, "Freitext");
            prescriptionRows.add(row);
        }
    }

    /**
     * Example: for root > Versicherter > Person > Vorname holding text "x", the call for Vorname
     * gets the path "Versicherter_Person_Vorname" and stores "x" under it. The root's own name is
     * never part of a path.
     */
    private void addSubNodes(Node parentNode, String path) {
        NodeList childNodes = parentNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node childNode = childNodes.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                String newPath = childNode.getNodeName();
                if (path.length() > 0) {
                    newPath = path + "_" + newPath;
                }
                // Verordnungszeilen subtrees are not recursed, so nothing under them reaches data.
                if (!childNode.getNodeName().equals("Verordnungszeilen")) {
                    addSubNodes(childNode, newPath);
                } else {
                    addPrescriptionRow(childNode);
                }
            } else {
                // Only a text node that is the first child counts. In indented XML a container's
                // first child is whitespace, which is then stored under the container's path, and
                // later text nodes are ignored.
                if ((childNode.getNodeType() == Node.TEXT_NODE) && (i == 0)) {
                    data.put(path, childNode.getTextContent());
                }
            }
        }
    }

    /**
     * xmlString is set before parsing, so it is kept even when parsing fails.
     */
    public void loadFromXML(String newXMLString) {
        try {
            xmlString = newXMLString;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed prescription
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignore) {
            }
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(newXMLString.getBytes()));
            Element rootNode = document.getDocumentElement();
            // getAttribute returns "" for a missing attribute; then an id already set (restored
            // by setFromJson) is kept, and only a prescription without one gets a fresh random id.
            String xmlPrescriptionId = rootNode.getAttribute("RezeptId");
            if (!xmlPrescriptionId.isEmpty()) {
                prescriptionId = xmlPrescriptionId;
            } else if (prescriptionId == null || prescriptionId.isEmpty()) {
                prescriptionId = Static.ePrescriptionController.createPrescriptionId();
            }
            if (rootNode != null) {
                addSubNodes(rootNode, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getIdentifier returns 0 when the package has no id resource of that name, so a missing view
     * gives null instead of an exception.
     */
    private static View getOptionalComponent(String componentName, AppCompatActivity activity) {
        int componentId = activity.getResources().getIdentifier( componentName , "id", activity.getPackageName());
        if (componentId != 0) {
            return activity.findViewById(componentId);
        } else {
            return null;
        }
    }

    /**
     * Views are named "ep_" plus the data key; a missing key sets null text, which TextView shows
     * as empty.
     */
    private void setSingleComponent(AppCompatActivity activity, String elementName) {
        TextView view = (TextView)getOptionalComponent("ep_" + elementName, activity);
        if (view != null) {
            view.setText(data.get(elementName));
        }
    }

    /**
     * The view is shown only when the field's text equals compareWith exactly; a missing field
     * hides it.
     */
    private void setMarkComponent(AppCompatActivity activity, String componentName, String fieldName, String compareWith) {
        View view = getOptionalComponent(componentName, activity);
        if (view != null) {
            String content = data.get(fieldName);
            if (content != null && content.equals(compareWith)) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void setToActivityLayout(AppCompatActivity activity) {
        setSingleComponent(activity, "Kostentraeger_KassenName");

        // The two parts are joined with a space and trimmed, so a missing first or last name
        // leaves no stray space, and both missing give "".
        TextView anschriftFullNameView = (TextView) getOptionalComponent("ep_Versicherter_Anschrift", activity);
        if (anschriftFullNameView != null) {
            String firstName = data.get("Versicherter_Person_Vorname"), lastName = data.get("Versicherter_Person_Nachname");
            anschriftFullNameView.setText(((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim());
        }

        TextView birthDateView = (TextView)getOptionalComponent("ep_Versicherter_Person_Geburtsdatum", activity);
        if (birthDateView != null) {
            birthDateView.setText(formattedDate("Versicherter_Person_Geburtsdatum"));
        }

        setSingleComponent(activity, "Kostentraeger_KassenIKNr");
        setSingleComponent(activity, "Versicherter_Versicherten_ID");
        setSingleComponent(activity, "Versicherter_VersichertenStatus_Versichertenart");
        setSingleComponent(activity, "Versicherter_VersichertenStatus_BesonderePersonengruppe");
        setSingleComponent(activity, "Versicherter_VersichertenStatus_DMP_Kennzeichnung");

        setSingleComponent(activity, "Vertragsarztstempel");

        setMarkComponent(activity, "ep_RezeptMerkmale_Gebuehrfrei", "Rezeptmerkmale_Zuzahlungsstatus", "Gebuehrenfrei");
        setMarkComponent(activity, "ep_RezeptMerkmale_Gebuehrpflichtig", "Rezeptmerkmale_Zuzahlungsstatus", "Gebuehrenpflichtig");
        setMarkComponent(activity, "ep_RezeptMerkmale_Noctu", "Rezeptmerkmale_Noctu", "true");
        setMarkComponent(activity, "ep_RezeptMerkmale_Sonstige", "Rezeptmerkmale_Sonstige", "true");
        setMarkComponent(activity, "ep_RezeptMerkmale_Unfall", "Rezeptmerkmale_Unfall", "true");
        // Shown whenever an Unfalltag value exists, whatever its content.
        View workAccidentComponent = getOptionalComponent("ep_RezeptMerkmale_ArbeitsUnfall", activity);
        if (workAccidentComponent != null) {
            if (data.get("Rezeptmerkmale_Arbeitsunfall_Unfalltag") != null) {
                workAccidentComponent.setVisibility(View.VISIBLE);
            } else {
                workAccidentComponent.setVisibility(View.GONE);
            }
        }

        // View ids run from 1 to 10, so at most the first ten rows appear, and a slot without a
        // row is hidden.
        for (int rowIndex = 0; rowIndex < 10; rowIndex++) {
            LinearLayout layout = (LinearLayout) getOptionalComponent("ep_MedicationLayout" + (rowIndex+1), activity);
            if (layout != null) {
                if (prescriptionRows.size() > rowIndex) {
                    layout.setVisibility(View.VISIBLE);
                    TextView view = (TextView) getOptionalComponent("ep_MedicationName" + (rowIndex + 1), activity);
                    if (view != null) {
                        view.setText(prescriptionRows.get(rowIndex).freitext);
                    }
                    view = (TextView) getOptionalComponent("ep_MedicationAutIdem" + (rowIndex + 1), activity);
                    if (view != null) {
                        // Every row built by addPrescriptionRow has autIdem set, so the unboxing
                        // here gets a value.
                        view.setVisibility(prescriptionRows.get(rowIndex).autIdem ? View.VISIBLE : View.GONE);
                    }
                } else {
                    layout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads the first eight characters as year, month and day: "19800115" gives "15.01.1980".
     * Characters after the eighth are ignored, and a shorter or missing value gives "".
     */
    public String formattedDate(String key) {
        String dateString = data.get(key);
        if (dateString != null && dateString.length() >= 8) {
            String day = dateString.substring(6,8);
            String month = dateString.substring(4,6);
            String year = dateString.substring(0, 4);
            return day + "." + month + "." + year;
        } else {
            return "";
        }
    }

    /**
     * putOpt skips null values, so a missing xmlString or id is left out of the record. The method
     * returns null if building the record fails.
     */
    public JSONObject getAsJson() {
        try {
            JSONObject json = new JSONObject();
            json.putOpt("qrCodeString", qrCodeString);
            json.putOpt("xmlString", xmlString);
            json.putOpt("prescriptionId", prescriptionId);
            json.putOpt("redeemded", redeemed);
            json.putOpt("deleted", deleted);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * optString gives empty strings for missing keys, and loadFromXML then treats an empty
     * prescriptionId like a missing one. A record without the redeemed key reads as redeemed.
     * Failures are swallowed, leaving whatever was set before them.
     */
    public void setFromJson(JSONObject json) {
        try {
            qrCodeString = json.optString("qrCodeString");
            xmlString = json.optString("xmlString");
            prescriptionId = json.optString("prescriptionId");
            redeemed = json.optBoolean("redeemded", true);
            deleted = json.optBoolean("deleted", false);
            loadFromXML(xmlString);
        } catch (Exception ignore) {
        }
    }
}
