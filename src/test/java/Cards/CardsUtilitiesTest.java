package Cards;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CardsUtilitiesTest {

    @Test
    void shvaLookUpsReadTheSampleDataFile() throws Exception {
        CardsTestHelper.workingFolder("<SHVADataPath>" + CardsTestHelper.PROJECT + "/sample</SHVADataPath>");
        assertEquals("Approved", CardsUtilities.getSHVAStatusCodeText("000"));
        assertEquals("Declined - 004", CardsUtilities.getSHVAStatusCodeText("004"));
        assertTrue(CardsUtilities.getSHVAStatusCodeText("999").startsWith("Unknown Error = 999"));
        assertEquals("Visa", CardsUtilities.getSHVACardTypeText("2"));
        assertEquals("Normal credit", CardsUtilities.getSHVATransactionTypeText("51"));
        assertEquals("Installments", CardsUtilities.getSHVAChargeTypeText("8"));
        assertEquals("US Dollar", CardsUtilities.getSHVACurrencyTypeText("2"));
        assertEquals("Unknown Card Type", CardsUtilities.getSHVACardTypeText("99"));
        assertEquals("Unknown Type", CardsUtilities.getSHVATransactionTypeText("99"));
        assertEquals("Unknown Charge Type", CardsUtilities.getSHVAChargeTypeText("99"));
        assertEquals("Unknown Currency Type", CardsUtilities.getSHVACurrencyTypeText("99"));
    }

    @Test
    void elementsAreFoundByWholeNameWithOrWithoutAttributes() {
        assertEquals("001", CardsUtilities.getElement("Code", "<S><CodeX>9</CodeX><Code>001</Code></S>"));
        assertEquals("5", CardsUtilities.getElement("Code", "<Code kind=\"a\">5</Code>"));
        assertEquals("", CardsUtilities.getElement("Code", "<Text>5</Text>"));
    }

    @Test
    void tsysExpiryDatesBecomeYearThenMonth() {
        assertEquals("202912", CardsUtilities.formatTSYSExpireDate("1229"));
        assertEquals("199505", CardsUtilities.formatTSYSExpireDate("0595"));
        assertEquals("203107", CardsUtilities.formatTSYSExpireDate("072031"));
        assertEquals("000000", CardsUtilities.formatTSYSExpireDate("123"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> CardsUtilities.formatTSYSExpireDate("1"));
    }

    @Test
    void approvedAmountsGetAPointBeforeTheLastTwoDigits() {
        assertEquals("123.45", CardsUtilities.convertApprovedAmount("12345"));
        assertEquals("0.45", CardsUtilities.convertApprovedAmount("45"));
        assertEquals("0.05", CardsUtilities.convertApprovedAmount("5"));
        assertEquals("0.00", CardsUtilities.convertApprovedAmount(""));
    }

    @Test
    void sageRepliesAreReadByPosition() {
        SageResponse response = new SageResponse("\u0002AA12345" + String.format("%-32s", "APPROVED") + "      "
                + "R000000001" + "1001" + "\u001c\u0003");
        assertEquals("A", response.approvalIndicator);
        assertEquals("A12345", response.code);
        assertEquals("APPROVED", response.message.trim());
        assertEquals("R000000001", response.reference);
        assertEquals("1001", response.orderNumber);
        assertThrows(StringIndexOutOfBoundsException.class, () -> new SageResponse("\u0002A000000 SHORT"));
    }
}
