package com.selnolia.appservices.stateMachine;

import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.util.ResourceBundle;

/**
 * Names the state machine loader reads: the preference that points at the machine list, the
 * elements and attributes of the list and machine files, the lookup type suffixes, and the keys of
 * the state machine resource bundle.
 */
public class StateMachineConstants {

  /** Preference naming the machine list file; the machine files sit beside it. */
  public static final String STATE_MACHINES = "C3_Commerce_Manager.General.StateMachines";

  // The machine list: <StateMachineList><DefaultStateMachines><StateMachine>file</StateMachine>...
  // <StorefrontStateMachines StorefrontKey="..."> ... </StorefrontStateMachines></StateMachineList>
  public static final String DEFAULT_STATE_MACHINES = "DefaultStateMachines";
  public static final String STOREFRONT_STATE_MACHINES = "StorefrontStateMachines";
  public static final String STOREFRONT_KEY = "StorefrontKey";
  public static final String STATE_MACHINE = "StateMachine";

  // A machine: <StateMachine Name=".."><LookupType>..</LookupType><StateList><State Name=".."
  // Start="true" Transitional="false"><InputList><Input Name=".." Roles="a,b"><Evaluator/>
  // <ActionHandlerList><ActionHandler/></ActionHandlerList><ActionEventList><ActionEvent/>
  // </ActionEventList><NextState/></Input></InputList><InputGuide/></State></StateList>
  public static final String NAME = "Name";
  public static final String LOOKUP_TYPE = "LookupType";
  public static final String STATE_LIST = "StateList";
  public static final String STATE = "State";
  public static final String START = "Start";
  public static final String TRANSITIONAL = "Transitional";
  public static final String INPUT_LIST = "InputList";
  public static final String INPUT = "Input";
  public static final String INPUT_GUIDE = "InputGuide";
  public static final String ROLES = "Roles";
  public static final String SEPARATOR = ",";
  public static final String EVALUATOR = "Evaluator";
  public static final String ACTION_HANDLER_LIST = "ActionHandlerList";
  public static final String ACTION_HANDLER = "ActionHandler";
  public static final String ACTION_EVENT_LIST = "ActionEventList";
  public static final String ACTION_EVENT = "ActionEvent";
  public static final String NEXT_STATE = "NextState";

  /** State names are looked up under the machine's lookup type plus this suffix. */
  public static final String STATUS_LOOKUP_TYPE_SUFFIX = "Status";
  /** Input names are looked up under the machine's lookup type plus this suffix. */
  public static final String INPUT_LOOKUP_TYPE_SUFFIX = "Input";
  /** Locale of the lookup rows that name states and inputs. */
  public static final String DEFAULT_LOCALE = "en_US";

  public static final String CMGT_E_INVALID_CONSTRUCTOR = "CMGT_E_INVALID_CONSTRUCTOR";
  public static final String CMGT_E_SM_NOT_FOUND = "CMGT_E_SM_NOT_FOUND";
  public static final String CMGT_E_SF_SM_NOT_FOUND = "CMGT_E_SF_SM_NOT_FOUND";
  public static final String CMGT_E_INVALID_INPUT_FOR_STATE = "CMGT_E_INVALID_INPUT_FOR_STATE";
  public static final String CMGT_E_NO_INPUT_GUIDE = "CMGT_E_NO_INPUT_GUIDE";
  public static final String CMGT_E_INVALID_STATE_CHANGE_BY_INPUT_GUIDE =
      "CMGT_E_INVALID_STATE_CHANGE_BY_INPUT_GUIDE";
  public static final String CMGT_E_ROLE_MISMATCH = "CMGT_E_ROLE_MISMATCH";
  public static final String CMGT_E_CANNOT_PERFORM_INPUT = "CMGT_E_CANNOT_PERFORM_INPUT";
  public static final String CMGT_E_INVALID_NEXT_STATE = "CMGT_E_INVALID_NEXT_STATE";

  public static final ResourceBundle bundle =
      SelnoliaI18N.getBundle("com.selnolia.appservices.stateMachine.StateMachineResourceBundle");
}
