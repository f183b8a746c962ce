// Stand-in: c5277 plug-in API.
package c5277_interfaces.enums;

public enum ECommandType {TURN_OFF, TURN_ON, SWITCH, SET_POWER, INC_POWER, DEC_POWER}
