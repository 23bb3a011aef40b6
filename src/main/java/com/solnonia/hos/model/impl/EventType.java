/*
 * Catalogs the kinds of log event. Each kind has a display label, a longer description, a numeric
 * category (the type field) and a code. Malfunction and diagnostic rows also carry a one-character
 * malDiagCode. The predicates below sort a constant either by identity or by its category and code
 * numbers, so a new constant has to be checked against each of them. Display text can come
 * straight from label and description, or from resource keys built from the constant name.
 */
package com.solnonia.hos.model.impl;

public enum EventType {
    /**
     * Arguments are label, description, category, code and, for category 7 only, a malDiagCode.
     * The (category, code) pair does not pick out one constant: WaitingAtSite repeats OffDuty's
     * (1, 1), DataTransfer7d and DataTransfer24h repeat (9, 5) and (9, 6), and all malfunctions
     * share (7, 1), told apart only by malDiagCode.
     */
    OffDuty                 ("OffDuty", "", 1, 1),
    Sleeper                 ("Sleeper", "", 1, 2),
    Driving                 ("Driving", "", 1, 3),
    OnDuty                  ("OnDuty ND", "", 1, 4),
    WaitingAtSite           ("Well Site", "", 1, 1),
    Remark                  ("Remark", "", 1, 6),
    Inter                   ("Inter", "Auto 60 Min Location", 2, 1),
    InterRP                 ("InterRP", "Auto 60 Min Location RP", 2, 2),
    PersonalUse             ("Personal Use", "", 3, 1),
    YardMoves               ("Yard Moves", "", 3, 2),
    /**
     * Both clear events use code 0 within category 3.
     */
    ClearPU                 ("ClearPU", "Clear Personal Use", 3, 0),
    ClearYM                 ("ClearYM", "Clear Yard Moves", 3, 0),
    Certify                 ("Certify", "", 4, 1),
    Login                   ("ELD Login", "", 5, 1),
    Logout                  ("ELD Logout", "", 5, 2),
    PowerOn                 ("Power On", "Auto Power On", 6, 1),
    PowerOnRP               ("Power On RP", "Auto Power On RP", 6, 2),
    PowerOff                ("Power Off", "Auto Power Off", 6, 3),
    PowerOffRP              ("Power Off RP", "Auto Power Off RP", 6, 4),
    /**
     * A malfunction and its clearing event share a malDiagCode, as MalPower and MalPowerClear both
     * carry 'P'; code 1 marks the malfunction and code 2 its clear.
     */
    MalPower                ("Pow MF", "Power Malfunction", 7, 1, 'P'),
    MalSync                 ("Sync MF", "Engine Sync Malfunction", 7, 1, 'E'),
    MalTime                 ("Timing MF", "Timing Malfunction", 7, 1, 'T'),
    MalPos                  ("Pos MF", "Position Malfunction", 7, 1, 'L'),
    MalRecord               ("Rec MF", "Data Recording Malfunction", 7, 1, 'R'),
    MalTransfer             ("Trans MF", "Data Transfer Malfunction", 7, 1, 'S'),
    MalOther                ("Other MF", "Other Malfunction", 7, 1, 'O'),
    MalPowerClear           ("Clear Pow MF", "Malfunction Power Cleared", 7, 2, 'P'),
    MalSyncClear            ("Clear Sync MF", "Malfunction Engine Sync Cleared", 7, 2, 'E'),
    MalTimeClear            ("Clear Timing MF", "Malfunction Timing Cleared", 7, 2, 'T'),
    MalPosClear             ("Clear Pos MF", "Malfunction Position Cleared", 7, 2, 'L'),
    MalRecordClear          ("Clear Rec MF", "Malfunction Data Recording Cleared", 7, 2, 'R'),
    MalTransferClear        ("Clear Trans MF", "Malfunction Data Transfer Cleared", 7, 2, 'S'),
    MalOtherClear           ("Clear Other MF", "Malfunction Other Cleared", 7, 2, 'O'),
    /**
     * Diagnostics use digit malDiagCodes, paired the same way: code 3 marks the diagnostic and
     * code 4 its clear, as DiagPower and DiagPowerClear both carry '1'.
     */
    DiagPower               ("Pow Diag", "Power Diagnostic", 7, 3, '1'),
    DiagSync                ("Sync Diag", "Engine Sync Diagnostic", 7, 3, '2'),
    DiagMissing             ("Miss Diag", "Missing Required Data Elements Diagnostic", 7, 3, '3'),
    DiagTransfer            ("Tran Diag", "Data Transfer Diagnostic", 7, 3, '4'),
    DiagUnidentified        ("Unid Diag", "Unidentified Driver Diagnostic", 7, 3, '5'),
    DiagOther               ("Other Diag", "Other Diagnostic", 7, 3, '6'),
    DiagPowerClear          ("Clear Pow Diag", "Diagnostic Power Cleared", 7, 4, '1'),
    DiagSyncClear           ("Clear Sync Diag", "Diagnostic Sync Cleared", 7, 4, '2'),
    DiagMissingClear        ("Clear Miss Diag", "Diagnostic Missing Cleared", 7, 4, '3'),
    DiagTransferClear       ("Clear Tran Diag", "Diagnostic Transfer Cleared", 7, 4, '4'),
    DiagUnidentifiedClear   ("Clear Unid Diag", "Diagnostic Unidentified Cleared", 7, 4, '5'),
    DiagOtherClear          ("Clear Other Diag", "Diagnostic Other Cleared", 7, 4, '6'),
    GpsNoFix                ("GpsNoFix", "No fix on GPS", 9, 1),
    VbusConnected           ("VbusConnected", "Vbus Connected", 9, 2),
    TabletNotCharging       ("TabletNotCharging", "Tablet Not Charging", 9, 3),
    SyncEngine              ("SyncEngine", "Engine Synchronization Failure", 9, 4),
    DataTransferMonitoring  ("DTMonitoring", "Data Transfer Monitoring", 9, 5),
    UnconfirmedDataTransfer ("Unconfirmed DT", "Unconfirmed Data Transfer", 9, 6),
    DataTransfer7d          ("7d Data Transfer", "7 Day Data Transfer Monitoring", 9, 5),
    DataTransfer24h         ("24h Data Transfer", "24 Hour Data Transfer Monitoring", 9, 6),
    DataTransferTest        ("Data Transfer Test", "Data Transfer Test", 9, 7)
    ;

    private final String label;
    private final String description;
    private final int type;
    private final int code;
    private final char malDiagCode;

    EventType(String label, String description, int type, int code) {
        // '\0' means no malfunction or diagnostic code; every constant outside category 7 is built
        // through this constructor.
        this(label, description, type, code, '\0');
    }

    EventType(String label, String description, int type, int code,
              char malDiagCode) {
        this.label = label;
        this.description = description;
        this.type = type;
        this.code = code;
        this.malDiagCode = malDiagCode;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the type field under the name category.
     */
    public int getCategory() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public char getMalDiagCode() {
        return malDiagCode;
    }

    /**
     * Built from name(), not from label: OnDuty gives "OnDuty_label", while its label is "OnDuty
     * ND".
     */
    public String getLabelKey() {
        return name() + "_label";
    }

    public String getDescKey() {
        return name() + "_desc";
    }

    public boolean isOnDutyOrYardMoves() {
        return this == OnDuty || this == YardMoves;
    }

    /**
     * Also true for ClearPU and ClearYM, so an event ending personal use or yard moves counts here
     * too; Sleeper returns false.
     */
    public boolean isOffDutyOrPersonalUse() {
        return this == OffDuty || this == PersonalUse ||
               this == ClearPU || this == ClearYM;
    }

    /**
     * Off duty under the Canadian rules, where sleeper berth time is off-duty time.
     */
    public boolean isOffDuty() {
        // Unlike isOffDutyOrPersonalUse, this returns false for PersonalUse and for the two clear
        // events.
        return this == OffDuty || this == Sleeper;
    }

    public boolean isOtherThanOnDutyOrDriving() {
        // True for every constant except OnDuty, Driving and YardMoves, so Sleeper, Remark and all
        // constants outside category 1 return true.
        return this != OnDuty && this != Driving && this != YardMoves;
    }

    public boolean hasLoggableType() {
        // Decided by category alone. It is true for Inter/InterRP, Certify, login/logout, power
        // and malfunction/diagnostic rows (categories 2, 4, 5, 6, 7). It is false for category 1,
        // for category 3 (PersonalUse, YardMoves and their clears) and for category 9.
        return type == 2 ||
               type == 4 ||
               type == 5 ||
               type == 6 ||
               type == 7 ||
               type == 8;
    }

    public boolean isMalfunction() {
        // Matches only the seven Mal* constants that are not clears, since their clears have code
        // 2.
        return type == 7 && code == 1;
    }

    public boolean isDiagnostic() {
        // Matches only the six Diag* constants that are not clears, since their clears have code
        // 4.
        return type == 7 && code == 3;
    }

    /** A remark: an event that only carries a note. */
    public boolean isNote() {
        return this == Remark;
    }

    public boolean isDutyStatus() {
        // WaitingAtSite counts as a duty status here, while PersonalUse and YardMoves do not.
        return (this == OffDuty  ||
                this == OnDuty   ||
                this == Driving  ||
                this == Sleeper  ||
                this == WaitingAtSite);
    }
}
