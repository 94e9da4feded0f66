/*
 * Turns text commands from the native side into calls on the getClm() object of a CardlinkWrapper,
 * and passes Cardlink events back through PtJavaNativeMethods.processEgkEvent. A
 * CARDLINK_ENVIRONMENT command must arrive first, because it creates the wrapper that the other
 * commands use. Phone number, SMS PIN and card PIN are also kept in fields for the simulation path
 * in cardlinkSend. Log messages reach the native side as LOGGING events.
 */
package de.talbetec.meineapotheke;

public class EgkProcessUnit {
    private final static boolean DEBUG = false;

    private boolean bSimulation = false;
    private int iEnvironment = 0;
    private  CardlinkWrapper clw = null;
    private final String sLOGLEVEL_INFO = "INFO";
    private final String sLOGLEVEL_ERROR = "ERROR";
    private final int iACTION_PHONE = 1;
    private final int iACTION_SMSPIN = 2;
    private final int iACTION_EGKPIN = 3;
    private final int iACTION_JWT = 4;
    private final int iACTION_CUSTOME_ID = 5;
    private final int iACTION_ENVIRONMENT = 6;
    private final int iACTION_START_LISTENING_FOR_TAG = 7;
    private final int iACTION_CANCEL_SDK_SCOPE = 8;
    private String phoneNumber = "";
    private String smsPin = "";
    private String egkPin = "";

    /**
     * Matches the command name exactly and case-sensitively; any other text maps to -1, which
     * setValue handles in its default branch.
     */
    private int commandToDefine(String command) {
        if (command.equals("PHONENUMBER")) return iACTION_PHONE;
        if (command.equals("SMSPIN")) return iACTION_SMSPIN;
        if (command.equals("EGKPIN")) return iACTION_EGKPIN;
        if (command.equals("JWT")) return iACTION_JWT;
        if (command.equals("SET_CUSTOMER_ID")) return iACTION_CUSTOME_ID;
        if (command.equals("CARDLINK_ENVIRONMENT")) return iACTION_ENVIRONMENT;
        if (command.equals("START_LISTENING_FOR_TAG")) return iACTION_START_LISTENING_FOR_TAG;
        if (command.equals("CANCEL_SDK_SCOPE")) return iACTION_CANCEL_SDK_SCOPE;

        return -1;
    }

    public void setValue(String aktion, String data) {
        int action = commandToDefine(aktion);
        // While no wrapper exists, any action other than CARDLINK_ENVIRONMENT, an unknown one
        // included, ends the process with System.exit(0). The environment must therefore be set
        // before all other commands.
        if(clw == null)
            if (action != iACTION_ENVIRONMENT) {
                System.exit(0);
            }
        switch(action) {
            case iACTION_PHONE:
                phoneNumber = data;
                clw.getClm().setPhonenumber(data);
                log(sLOGLEVEL_INFO, "Mobilfunknummer gesetzt");
                break;
            case iACTION_SMSPIN:
                smsPin = data;
                clw.getClm().setVeriCode(data);
                log(sLOGLEVEL_INFO, "SMS-Pin gesetzt");
                break;
            case iACTION_EGKPIN:
                egkPin = data;
                clw.getClm().setCan(data);
                log(sLOGLEVEL_INFO, "EGK-Pin gesetzt");
                break;
            case iACTION_JWT:
                clw.getClm().setJWT(data);
                break;
            case iACTION_CUSTOME_ID:
                clw.getClm().setCustomerId(data);
                break;
            // CARDLINK_ENVIRONMENT, 1 oder 0
            case iACTION_ENVIRONMENT:
                // Only "1" and "0" change the environment; any other text keeps the previous
                // value, which starts at 0.
                if(data.equals("1")) {
                    iEnvironment = 1;
                }
                else if(data.equals("0")) {
                    iEnvironment = 0;
                }
                // The wrapper is built only once, so a later CARDLINK_ENVIRONMENT changes
                // iEnvironment but not the wrapper already in use.
                if(clw == null) clw = new CardlinkWrapper(iEnvironment);
                break;
            case iACTION_START_LISTENING_FOR_TAG:
                clw.getClm().startListeningForTag();
                break;
            case iACTION_CANCEL_SDK_SCOPE:
                clw.getClm().cancelSdkScope();
                break;
            default:
                log(sLOGLEVEL_ERROR,"Unbekannte Aktion '"+aktion+"'-> "+action);
                return;
        }
        // Reached for every recognised action, since the default branch returns before this call.
        cardlinkSend(action, data);
    }


    private void cardlinkSend(int action, String data) {
        // Only the phone, SMS PIN and card PIN actions have a simulation call, and each sends the
        // value setValue just stored; other actions send nothing.
        if(bSimulation) {
            switch (action) {
                case iACTION_PHONE:
                    PtJavaNativeMethods.cardlinkSimulation("SEND_SMSPIN_TO",phoneNumber);
                    break;
                case iACTION_SMSPIN:
                    PtJavaNativeMethods.cardlinkSimulation("VALIDATE_SMSPIN",smsPin);
                    break;
                case iACTION_EGKPIN:
                    PtJavaNativeMethods.cardlinkSimulation("VALIDATE_EGKPIN",egkPin);
                    break;
            }
        }
    }

    /**
     * Forwards only five event names. The two error events are logged first and passed on with
     * their text, the other three with an empty text, and any other name is ignored.
     */
    public void cardlinkInputCall(String eingabetext, String ausgabetext) {

        if(eingabetext.equals("SMSPIN_INPUT")) {
            PtJavaNativeMethods.processEgkEvent(eingabetext,"");
        }
        else if(eingabetext.equals("CARDLINK_PHONE_ERROR")) {
            log(sLOGLEVEL_ERROR, eingabetext+" "+ausgabetext);
            PtJavaNativeMethods.processEgkEvent(eingabetext,ausgabetext);
        }
        else if(eingabetext.equals("EGKPIN_INPUT")) {
            PtJavaNativeMethods.processEgkEvent(eingabetext,"");
        }
        else if(eingabetext.equals("CARDLINK_EGKPIN_ERROR")) {
            log(sLOGLEVEL_ERROR, eingabetext+" "+ausgabetext);
            PtJavaNativeMethods.processEgkEvent(eingabetext,ausgabetext);
        }
        else if(eingabetext.equals("EGKPIN_VALID")) {
            PtJavaNativeMethods.processEgkEvent(eingabetext, "");
        }
    }

    private void log(String level, String message) {
        // For example, log("INFO", "SMS-Pin gesetzt") sends "INFO: [EgkProcessUnit] SMS-Pin
        // gesetzt" as a LOGGING event.
        PtJavaNativeMethods.processEgkEvent("LOGGING",level+": [EgkProcessUnit] "+message);
    }
}
