/*
 * Reads an XML rule definition from a stream into a FormRules object that holds a list of rules
 * and a list of form references. parse opens a pull parser and passes the root rule-list element
 * to readRuleList, which walks its children and hands them to readRule and readFormRef. readRule
 * fills a Rule from its attributes and its nested condition and action elements, and readCondition
 * recurses into nested conditions next to question, answer and property leaves. Each reader first
 * checks with require that the parser is on its own start tag, and returns with the parser on its
 * own end tag, so the calling loop's next() moves past that element. Unknown elements are dropped
 * whole by skip, and the class keeps no state apart from constant tag and attribute names.
 */
package org.raltalor.collect.android.logic.dynamic;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RuleXmlParser {
  
  /**
   * Passing null as the namespace to require and getAttributeValue means the namespace is not
   * compared, which fits parse turning namespace processing off.
   */
  private static final String namespace = null;
  
  private static final String TAG_RULE_LIST = "rule-list";
  private static final String TAG_RULE = "rule";
  private static final String TAG_FORM_REF = "form-ref";
  private static final String TAG_CONDITION = "condition";
  private static final String TAG_ACTION = "action";
  
  private static final String ATTRIBUTE_TYPE = "type";
  private static final String ATTRIBUTE_ID = "id";
  private static final String ATTRIBUTE_WHEN = "when";
  
  private static final String TAG_QUESTION = "question";
  private static final String TAG_ANSWER = "answer";
  private static final String TAG_PROPERTY = "property";
  
  private static final String ATTRIBUTE_QUESTION_IDS = "questionIds";
  private static final String ATTRIBUTE_PROPERTY_KEY = "propertyKey";
  private static final String ATTRIBUTE_PROPERTY_VALUE = "propertyValue";
  private static final String ATTRIBUTE_SCOPE = "scope";
  private static final String ATTRIBUTE_FORM_ID = "formId";
  
  private static final String ATTRIBUTE_QUESTION_ID = "questionId";
  private static final String ATTRIBUTE_STATUS = "status";
  private static final String ATTRIBUTE_OPTIONS = "options";
  private static final String ATTRIBUTE_EXCEPTIONS = "exceptions";
  private static final String ATTRIBUTE_ORDER = "order";
  private static final String ATTRIBUTE_EXTERNAL_ANSWER = "external";
  private static final String ATTRIBUTE_ANSWER_OPERATOR = "answerOperator";
  private static final String ATTRIBUTE_REGION = "region";
  private static final String ATTRIBUTE_PROPERTY_EXISTS = "propertyExists";
  private static final String ATTRIBUTE_KEY = "key";
  private static final String ATTRIBUTE_DISABLE = "disable";
  private static final String ATTRIBUTE_ALERT_TEXT = "alertText";
  private static final String ATTRIBUTE_ALERT_BLOCKING = "blocking";
  private static final String ATTRIBUTE_ALERT_METHOD = "alertMethod";
  private static final String ATTRIBUTE_PROPERTY_METHOD = "method";
  
  private static final String ATTRIBUTE_DATETIME_ID = "datetimeId";
  private static final String ATTRIBUTE_TIMEZONE_ID = "timezoneId";
  private static final String ATTRIBUTE_LAT_DEG_ID = "latDegId";
  private static final String ATTRIBUTE_LON_DEG_ID = "lonDegId";
  private static final String ATTRIBUTE_LAT_MIN_ID = "latMinId";
  private static final String ATTRIBUTE_LON_MIN_ID = "lonMinId";
  private static final String ATTRIBUTE_LAT_SEC_ID = "latSecId";
  private static final String ATTRIBUTE_LON_SEC_ID = "lonSecId";
  private static final String ATTRIBUTE_LAT_HEM_ID = "latHemId";
  private static final String ATTRIBUTE_LON_HEM_ID = "lonHemId";
  private static final String ATTRIBUTE_LAT_ID = "latId";
  private static final String ATTRIBUTE_LON_ID = "lonId";
  private static final String ATTRIBUTE_DECIMAL_ID = "decimal";
  private static final String ATTRIBUTE_ANSWER_VALUE = "answerValue";
  private static final String ATTRIBUTE_SHARED_PREFS_KEY_PREFIX = "keyPrefix";
  private static final String ATTRIBUTE_SHARED_PREFS_VALUES_PREFIX = "valuesSuffix";
  private static final String ATTRIBUTE_SHARED_PREFS_MULTIPLIER_PREFIX = "multiplierSuffix";
  private static final String ATTRIBUTE_SHARED_PREFS_OPERATION = "operation";
  
  
  /**
   * Copies the action's attributes onto a new Action, with null for any attribute that is absent,
   * and tags it with the id of the enclosing rule. It expects an empty element such as <action
   * .../>: a single next() should reach the action's end tag. If the element held text, the
   * parent's loop would read the action's end tag as its own and stop early.
   */
  private Action readAction(XmlPullParser parser, String ruleId) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, namespace, TAG_ACTION);
    
    Action action = new Action();
    // Records the source line of the action start tag on the Action.
    action.setLineNumber(parser.getLineNumber());
    
    action.setType(parser.getAttributeValue(namespace, ATTRIBUTE_TYPE));
    action.setOptions(parser.getAttributeValue(namespace, ATTRIBUTE_OPTIONS));
    action.setExceptions(parser.getAttributeValue(namespace, ATTRIBUTE_EXCEPTIONS));
    action.setAlertText(parser.getAttributeValue(namespace, ATTRIBUTE_ALERT_TEXT));
    action.setPropertyKey(parser.getAttributeValue(namespace, ATTRIBUTE_PROPERTY_KEY));
    action.setPropertyValue(parser.getAttributeValue(namespace, ATTRIBUTE_PROPERTY_VALUE));
    action.setPropertyMethod(parser.getAttributeValue(namespace, ATTRIBUTE_PROPERTY_METHOD));
    action.setScope(parser.getAttributeValue(namespace, ATTRIBUTE_SCOPE));
    action.setQuestionId(parser.getAttributeValue(namespace, ATTRIBUTE_QUESTION_ID));
    action.setFormId(parser.getAttributeValue(namespace, ATTRIBUTE_FORM_ID));
    String disableValue = parser.getAttributeValue(namespace, ATTRIBUTE_DISABLE);
    
    // Boolean.parseBoolean gives true only for "true", in any letter case: "TRUE" gives true,
    // while "yes" or "1" gives false. A missing attribute leaves disable false.
    boolean disable = false;
    if (disableValue != null)
      try {
        disable = Boolean.parseBoolean(disableValue); 
      } catch (Exception e) {
        disable = false;
      }
    
    action.setDisable(disable);
    action.setQuestionIds(parser.getAttributeValue(namespace, ATTRIBUTE_QUESTION_IDS));
    action.setAlertMethod(parser.getAttributeValue(namespace, ATTRIBUTE_ALERT_METHOD));
    action.setAlertBlockingStatus(parser.getAttributeValue(namespace, ATTRIBUTE_ALERT_BLOCKING));
    action.setRegion(parser.getAttributeValue(namespace, ATTRIBUTE_REGION));
    // The id comes from readRule, so every action in a rule carries that rule's id, or null if the
    // rule has no id attribute.
    action.setRuleId(ruleId);
    
    action.setDatetimeId(parser.getAttributeValue(namespace, ATTRIBUTE_DATETIME_ID));
    action.setTimezoneId(parser.getAttributeValue(namespace, ATTRIBUTE_TIMEZONE_ID));
    
    String latitudeDegreesId = parser.getAttributeValue(namespace, ATTRIBUTE_LAT_DEG_ID);
    String longitudeDegreesId = parser.getAttributeValue(namespace, ATTRIBUTE_LON_DEG_ID);
    String latitudeSecondsId = parser.getAttributeValue(namespace, ATTRIBUTE_LAT_SEC_ID);
    String latitudeMinutesId = parser.getAttributeValue(namespace, ATTRIBUTE_LAT_MIN_ID);
    String longitudeMinutesId = parser.getAttributeValue(namespace, ATTRIBUTE_LON_MIN_ID);
    // Only the latitude seconds id picks the branch; the longitude seconds id plays no part.
    // Example: latDegId="a", lonDegId="b", no latSecId and no latMinId gives latMin "n/a", latSec
    // "n/a" and latHem "n/a", and latId and lonId are never set.
    if (latitudeDegreesId != null && longitudeDegreesId != null && latitudeSecondsId == null) {
      // degree ids without seconds: store the ids as written
      action.setLatDegId(latitudeDegreesId);
      // Minutes ids are stored as written, like the degree ids.
      action.setLatMinId((latitudeMinutesId == null) ? "n/a" : latitudeMinutesId);
      // In this branch both seconds ids and both hemisphere ids are always "n/a", even if a
      // seconds or hemisphere attribute is present, such as lonSecId.
      action.setLatSecId("n/a");
      action.setLatHemId("n/a");
      
      action.setLonDegId(longitudeDegreesId);
      action.setLonMinId((longitudeMinutesId == null) ? "n/a" : longitudeMinutesId);
      action.setLonSecId("n/a");
      action.setLonHemId("n/a");
      action.setDecimalId(parser.getAttributeValue(namespace, ATTRIBUTE_DECIMAL_ID));
    } else {
      // In this branch every coordinate id is read as written, so any that are missing stay null
      // rather than "n/a". The lat and lon ids are set only here.
      action.setLatDegId(latitudeDegreesId);
      action.setLatMinId(parser.getAttributeValue(namespace, ATTRIBUTE_LAT_MIN_ID));
      action.setLatSecId(parser.getAttributeValue(namespace, ATTRIBUTE_LAT_SEC_ID));
      action.setLatHemId(parser.getAttributeValue(namespace, ATTRIBUTE_LAT_HEM_ID));
      
      action.setLonDegId(longitudeDegreesId);
      action.setLonMinId(parser.getAttributeValue(namespace, ATTRIBUTE_LON_MIN_ID));
      action.setLonSecId(parser.getAttributeValue(namespace, ATTRIBUTE_LON_SEC_ID));
      action.setLonHemId(parser.getAttributeValue(namespace, ATTRIBUTE_LON_HEM_ID));
      
      action.setLatId(parser.getAttributeValue(namespace, ATTRIBUTE_LAT_ID));
      action.setLonId(parser.getAttributeValue(namespace, ATTRIBUTE_LON_ID));
      action.setDecimalId(parser.getAttributeValue(namespace, ATTRIBUTE_DECIMAL_ID));
    }
    
    action.setAnswerValue(parser.getAttributeValue(namespace, ATTRIBUTE_ANSWER_VALUE));
    action.setPrefsOperation(parser.getAttributeValue(namespace, ATTRIBUTE_SHARED_PREFS_OPERATION));
    action.setSharedPrefsKeyPrefix(parser.getAttributeValue(namespace, ATTRIBUTE_SHARED_PREFS_KEY_PREFIX));
    action.setSharedPrefsMultiplierSuffix(parser.getAttributeValue(namespace, ATTRIBUTE_SHARED_PREFS_MULTIPLIER_PREFIX));
    action.setSharedPrefsValuesSuffix(parser.getAttributeValue(namespace, ATTRIBUTE_SHARED_PREFS_VALUES_PREFIX));
    
    // For a self-closing tag this lands on the action's end tag, which the parent loop's next()
    // then moves past.
    parser.next(); // go past the ending of the tag...
    
    return action;
  }
  
  /**
   * Reads only formId and questionId from an answer element, which must be empty for the same
   * reason as in readAction.
   */
  private Answer readAnswer(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, namespace, TAG_ANSWER);
    
    Answer answer = new Answer();
    answer.setFormId(parser.getAttributeValue(namespace, ATTRIBUTE_FORM_ID));
    answer.setQuestionId(parser.getAttributeValue(namespace, ATTRIBUTE_QUESTION_ID));
    
    parser.next(); // go past the ending of the tag...
    return answer;
  }
  
  /**
   * Builds a Condition that knows its context and owning rule, then reads children until this
   * condition's own end tag. Nested conditions recurse with the same rule, so a condition tree of
   * any depth belongs to one Rule.
   */
  private Condition readCondition(XmlPullParser parser, Context context, Rule r) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, namespace, TAG_CONDITION);
    
    Condition condition = new Condition(context, r);
    condition.setType(parser.getAttributeValue(namespace, ATTRIBUTE_TYPE));
    condition.setStatus(parser.getAttributeValue(namespace, ATTRIBUTE_STATUS));
    condition.setFormId(parser.getAttributeValue(namespace, ATTRIBUTE_FORM_ID));
    condition.setRegion(parser.getAttributeValue(namespace, ATTRIBUTE_REGION));
    condition.setAnswerOperator(parser.getAttributeValue(namespace, ATTRIBUTE_ANSWER_OPERATOR));
    condition.setPropertyKey(parser.getAttributeValue(namespace, ATTRIBUTE_PROPERTY_KEY));
    condition.setPropertyValue(parser.getAttributeValue(namespace, ATTRIBUTE_PROPERTY_VALUE));
    condition.setPropertyExists(parser.getAttributeValue(namespace, ATTRIBUTE_PROPERTY_EXISTS));
    condition.setScope(parser.getAttributeValue(namespace, ATTRIBUTE_SCOPE));
    
    // Text and other non-start events between children are ignored. Each child reader leaves the
    // parser on the child's end tag, so the loop ends only at this condition's end tag.
    while ((parser.next()) != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals(TAG_CONDITION)) {
          condition.addCondition(this.readCondition(parser, context, r));
        } else if (name.equals(TAG_QUESTION)) {
          condition.addQuestion(this.readQuestion(parser));
        } else if (name.equals(TAG_ANSWER)) {
          condition.addAnswer(this.readAnswer(parser));
        } else if (name.equals(TAG_PROPERTY)) {
          condition.addProperty(this.readProperty(parser));
        } else {
          // Unknown child elements are consumed together with all their content, so their inner
          // end tags never end this loop.
          skip(parser);
        }
      } 
    }
    return condition;
  }
  
  private Property readProperty(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, namespace, TAG_PROPERTY);
    
    Property p = new Property();
    p.setKey(parser.getAttributeValue(namespace, ATTRIBUTE_KEY));
    p.setScope(parser.getAttributeValue(namespace, ATTRIBUTE_SCOPE));
    parser.next(); // go past the ending of the tag...
    return p;
  }
  
  /**
   * A question's text content becomes its answer. Any order attribute must be an integer string,
   * or Integer.parseInt throws NumberFormatException out of parse.
   */
  private Question readQuestion(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, namespace, TAG_QUESTION);
    
    Question question = new Question();
    question.setId(parser.getAttributeValue(namespace, ATTRIBUTE_ID));
    question.setFormId(parser.getAttributeValue(namespace, ATTRIBUTE_FORM_ID));
    question.setExternalAnswer(parser.getAttributeValue(namespace, ATTRIBUTE_EXTERNAL_ANSWER));
    String orderValue = parser.getAttributeValue(namespace, ATTRIBUTE_ORDER);
    if (orderValue != null) {
      question.setOrder(Integer.parseInt(orderValue));
    }
    
    // An empty <question/> gives next() its END_TAG at once, so the answer stays "" and not null.
    String answer = "";
    if (parser.next() == XmlPullParser.TEXT) {
      answer = parser.getText();
      // The text is kept as is, with no trimming. nextTag skips trailing whitespace and lands on
      // the question's end tag, or throws if other content follows.
      parser.nextTag();
    }
    question.setAnswer(answer);
    
    return question;
  }
  
  /**
   * Reads the rule attributes, then each condition child through setCondition and each action
   * child through addAction, stopping at the rule's end tag.
   */
  private Rule readRule(XmlPullParser parser, Context context) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, namespace, TAG_RULE);
    
    Rule rule = new Rule();
    rule.setType(parser.getAttributeValue(namespace, ATTRIBUTE_TYPE));
    String ruleId = parser.getAttributeValue(namespace, ATTRIBUTE_ID);
    rule.setId(ruleId);
    rule.setWhen(parser.getAttributeValue(namespace, ATTRIBUTE_WHEN));
    rule.setFormId(parser.getAttributeValue(namespace, ATTRIBUTE_FORM_ID));
    
    while ((parser.next()) != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals(TAG_CONDITION)) {
          // The Rule is passed in so that every condition in the tree can refer back to it.
          rule.setCondition(this.readCondition(parser, context, rule));
        } else if (name.equals(TAG_ACTION)) {
          rule.addAction(this.readAction(parser, ruleId));
        } else {
          skip(parser);
        }
      } 
    }
    return rule;
  }
  
  /**
   * Checks that the root is a rule-list, then collects every rule and form-ref child in document
   * order. An empty rule-list gives two empty lists, not null.
   */
  private FormRules readRuleList(XmlPullParser parser, Context context) throws XmlPullParserException, IOException {
    List<Rule> rules = new ArrayList<Rule>();
    List<String> formRefs = new ArrayList<String>();
    parser.require(XmlPullParser.START_TAG, namespace, TAG_RULE_LIST);
    
    while ((parser.next()) != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals(TAG_RULE)) {
          rules.add(this.readRule(parser, context));
        } else if (name.equals(TAG_FORM_REF)) {
          formRefs.add(this.readFormRef(parser));
        } else {
          skip(parser);
        }
      } 
    }
    // The first and last constructor arguments are passed as null; only the rule and form-ref
    // lists come from the document.
    FormRules rule = new FormRules(null, rules, formRefs, null);
    return rule;
  }
  
  /**
   * Returns the raw text of a form-ref element, or null for an empty element. That null is then
   * added to the list as is.
   */
  private String readFormRef(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, namespace, TAG_FORM_REF);
    String name = null;
    if (parser.next() == XmlPullParser.TEXT) {
      name = parser.getText();
      parser.nextTag();
    }
    return name;
  }
  
  /**
   * Must be called on a start tag, and consumes up to its matching end tag by counting depth.
   * Example: <x><y/></x> goes to depth 1, then 2 at <y>, 1 at </y> and 0 at </x>, leaving the
   * parser on </x> for the caller's next().
   */
  private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
      }
    }
  }

  /**
   * The stream is closed in finally whether parsing succeeds or throws, so callers must not use it
   * afterwards.
   */
  public FormRules parse(InputStream in, Context context) throws XmlPullParserException, IOException {
      try {
          XmlPullParser parser = Xml.newPullParser();
          parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
          // A null encoding lets the parser detect the encoding from the document itself.
          parser.setInput(in, null);
          // nextTag moves past the prolog and whitespace to the root start tag, which readRuleList
          // then requires to be rule-list.
          parser.nextTag();
          return readRuleList(parser, context);
      } finally {
          in.close();
      }
  }
}
