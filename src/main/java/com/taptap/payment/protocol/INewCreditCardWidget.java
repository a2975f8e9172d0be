/*
 * Defines what a credit card entry widget provides: its view, its entered card parameters, field
 * validation and a validity callback.
 */
package com.taptap.payment.protocol;

import android.content.Context;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface INewCreditCardWidget {
    View getView(Context context);

    Object getCreditCardParams();

    boolean validateAllFields();

    void setCardValidCallback(Function1<? super Boolean, Unit> callback);
}
