package com.ralretor.legion;

/**
 * Has no members, so any field reference through this class fails to compile.
 */
public final class R$mipmap {
}
