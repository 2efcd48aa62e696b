/*
 * Maps numeric codes to fixed Bulgarian texts: getPinpadError for pinpad codes 0 to 7, and
 * getHostError for a set of host response codes. Any code not listed falls to a generic default,
 * so every int gets a text.
 */
package com.mirivo.datecspaysdk.app;

import android.content.Context;

/**
 * Texts for the pinpad's own error codes and for the card host's response codes (the ISO 8583
 * response codes).
 */
public class Translate {
    public Translate(Context ctx) {
    }

    public String getPinpadError(int code) {
        switch (code) {
            case 0: return "Няма грешка";
            case 1: return "Отказана от издателя на картата";
            case 2: return "Прекъсната от потребителя";
            case 3: return "Изтекло време за изчакване";
            case 4: return "Картата не се чете";
            case 5: return "Няма връзка с хоста";
            case 6: return "Невалидни данни на транзакцията";
            case 7: return "Транзакцията не е намерена";
            default: return "Грешка на ПИН терминала";
        }
    }

    /**
     * Host codes arrive as their decimal values, so response code "05" is 5 and "51" is 51.
     */
    public String getHostError(int code) {
        switch (code) {
            case 0: return "Одобрена";
            case 1: return "Обадете се на издателя на картата";
            case 4: return "Задръжте картата";
            case 5: return "Не уважавайте";
            case 12: return "Невалидна транзакция";
            case 13: return "Невалидна сума";
            case 14: return "Невалиден номер на карта";
            case 51: return "Недостатъчна наличност";
            case 54: return "Изтекла карта";
            case 55: return "Грешен ПИН";
            case 61: return "Надвишен лимит на сумата";
            case 91: return "Издателят е недостъпен";
            // Every host code not listed, other declines included, gets the generic host decline
            // text.
            default: return "Отказана от хоста";
        }
    }
}
