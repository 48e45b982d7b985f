/*
 * Lists bit patterns for the fields of a CAN identifier, each value fitting in the low 29 bits and
 * returned unchanged by getValue. The *_MASK constants cover a whole field and the others are
 * single field values already shifted into place, so an id ANDed with a mask can be compared with
 * them. From high to low the fields are priority (bits 26 to 28), destination (bits 18 to 25),
 * index (bits 11 to 17), message type (bits 4 to 7) and frame number (bits 0 to 2).
 */
package com.peldenex.data.enums;

/**
 * Can2 Masks for grabbing subparts of the IDs to inject to a datapoint
 *
 */
public enum Can2Masks {
    //Priority Grouping
    PRIORITY_MASK                   (0x1C000000L),
    /**
     * Priority n is n shifted left by 26, e.g. PRIORITY_2 is 2 << 26 = 0x08000000; an id
     * 0x08280020 ANDed with PRIORITY_MASK gives 0x08000000, which equals PRIORITY_2. PRIORITY_7
     * carries the same value as PRIORITY_MASK, so a match by value alone cannot tell them apart.
     */
    PRIORITY_1                      (0x04000000L),
    PRIORITY_2                      (0x08000000L),
    PRIORITY_3                      (0x0C000000L),
    PRIORITY_4                      (0x10000000L),
    PRIORITY_5                      (0x14000000L),
    PRIORITY_6                      (0x18000000L),
    PRIORITY_7                      (0x1C000000L),

    //DualOutProp Dest
    GENERATOR_G1                    (0x00040000L),
    /**
     * Destination codes are a code shifted left by 18: GENERATOR_G1 is 1 << 18 = 0x00040000,
     * DC_SUPPLY is 44 << 18, and the I/O group runs from 251 << 18 up to RF_ROUTER at 255 << 18 =
     * 0x03FC0000.
     */
    TRACTION_ARMATURE_G1            (0x00080000L),
    TRACTION_FIELD_G1               (0x000C0000L),
    BRAKE_MODULE_G1                 (0x00100000L),
    TMV_MODULE                      (0x00140000L),
    FAN_COMP_G1                     (0x00180000L),

    //Supplemental Dest
    TRACTION_DRIVE                  (0x001C0000L),

    //Gen2 Dest
    CONVEY_DRIVE                    (0x00200000L),
    PUMP_DRIVE                      (0x00240000L),
    MASTER_CTL_MODULE               (0x00280000L),
    DISPLAY_MODULE                  (0x002C0000L),
    HANDHELD                        (0x00300000L),
    RECTIFIER                       (0x00340000L),
    MASTER_SPINV                    (0x00380000L),
    SLAVE_SPINV                     (0x003C0000L),
    SCADA_SYS                       (0x00400000L),
    BATT_CHARGER                    (0x00440000L),
    BOOST_CHOPPER                   (0x00480000L),
    FAN_COMP                        (0x004C0000L),

    //Gen1 Dest
    GENERATOR                       (0x00500000L),
    TRACTION_FIELD                  (0x00540000L),
    BUCK_BOOST_CHOPPER              (0x00580000L),
    PROPULSION                      (0x005C0000L),
    THRUSTER                        (0x00600000L),
    AC_SUPPLY                       (0x00640000L),
    PROPULSION_FIELD                (0x00680000L),
    PROPULSION_ARMATURE             (0x006C0000L),
    TRACTION_ARMATURE               (0x00700000L),
    BRAKE_MODULE                    (0x00740000L),
    THRUSTER_FIELD                  (0x00780000L),
    THRUSTER_ARMATURE               (0x007C0000L),
    SCR_DRIVE                       (0x00800000L),
    FAN_DRIVE                       (0x00840000L),
    DC_MULTI_OUT_CHOPPER            (0x00880000L),
    AUX_DUMP                        (0x008C0000L),
    AUTO_TRACTION                   (0x00900000L),
    BUCK_BOOST_CONVERTER            (0x00940000L),
    DC_DUAL_OUTPUT_DRIVE            (0x00980000L),
    DC_TRACTION_ARMATURE            (0x009C0000L),
    INVERTER                        (0x00A00000L),
    BATTERY                         (0x00A40000L),
    SOFT_CHARGE                     (0x00A80000L),
    IGBT_FLT_INTRPT                 (0x00AC0000L),
    DC_SUPPLY                       (0x00B00000L),

    //I/O Dest
    DIGITAL_OP                      (0x03EC0000L),
    SAFETY                          (0x03F00000L),
    DIAGNOSTICS                     (0x03F40000L),
    RF_GATEWAY                      (0x03F80000L),
    RF_ROUTER                       (0x03FC0000L),

    //Index and Data Type Grouping
    INDEX_MASK                      (0x0003F800L),
    /**
     * Index n is n shifted left by 11 inside INDEX_MASK's bits 11 to 17, e.g. INDEX_3 is 3 << 11 =
     * 0x1800; the mask spans values up to 127, though only 1 to 15 are named.
     */
    INDEX_1                         (0x00000800L),
    INDEX_2                         (0x00001000L),
    INDEX_3                         (0x00001800L),
    INDEX_4                         (0x00002000L),
    INDEX_5                         (0x00002800L),
    INDEX_6                         (0x00003000L),
    INDEX_7                         (0x00003800L),
    INDEX_8                         (0x00004000L),
    INDEX_9                         (0x00004800L),
    INDEX_10                        (0x00005000L),
    INDEX_11                        (0x00005800L),
    INDEX_12                        (0x00006000L),
    INDEX_13                        (0x00006800L),
    INDEX_14                        (0x00007000L),
    INDEX_15                        (0x00007800L),

    /**
     * Message type values sit in bits 4 to 7: 0x10, 0x20 and 0xB0 are 1, 2 and 11 shifted left by
     * 4.
     */
    CAN_COMMAND                     (0x00000010L),
    CAN_DATA                        (0x00000020L),
    P2P_DATA                        (0x000000B0L),

    //Message Part Index
    FRAME_0                         (0x00000000L),
    /**
     * Frame numbers 0 to 7 occupy the lowest three bits unshifted; FRAME_0 is zero, so ANDing any
     * id with it gives zero.
     */
    FRAME_1                         (0x00000001L),
    FRAME_2                         (0x00000002L),
    FRAME_3                         (0x00000003L),
    FRAME_4                         (0x00000004L),
    FRAME_5                         (0x00000005L),
    FRAME_6                         (0x00000006L),
    FRAME_7                         (0x00000007L);

    private final long value;

    Can2Masks(long masks) {
        this.value = masks;
    }

    public long getValue() {
        return this.value;
    }
}
