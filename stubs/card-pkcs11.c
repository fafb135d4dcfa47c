/*
 * Stand-in for the signing card's PKCS#11 module: SoftHSM2 shown as a card reader shows a card,
 * with the initialized token only (SoftHSM2 always adds an empty, uninitialized slot, which a card
 * reader does not have). Every call goes to libsofthsm2; C_GetSlotList leaves the empty slots out.
 * Built by stubs/smartcard-token.sh.
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned long CK_ULONG, CK_RV, CK_SLOT_ID;
typedef CK_RV (*get_function_list_t)(void **);
typedef CK_RV (*get_slot_list_t)(unsigned char, CK_SLOT_ID *, CK_ULONG *);
typedef CK_RV (*get_token_info_t)(CK_SLOT_ID, unsigned char *);

#define CKR_BUFFER_TOO_SMALL 0x150UL
#define CKF_TOKEN_INITIALIZED 0x400UL
#define TOKEN_INFO_FLAGS 96 /* label[32] manufacturerID[32] model[16] serialNumber[16] */

/* CK_FUNCTION_LIST: a version, then the functions in the standard's order */
static struct { unsigned char version[2]; void *fn[68]; } list;
static get_slot_list_t real_get_slot_list;
static get_token_info_t real_get_token_info;

static CK_RV get_slot_list(unsigned char present, CK_SLOT_ID *slots, CK_ULONG *count) {
	CK_ULONG n = 0, kept = 0;
	CK_RV rv = real_get_slot_list(present, NULL, &n);
	if (rv) return rv;
	CK_SLOT_ID *all = calloc(n + 1, sizeof(CK_SLOT_ID));
	if ((rv = real_get_slot_list(present, all, &n)) == 0) {
		for (CK_ULONG i = 0; i < n; i++) {
			unsigned char info[512];
			if (real_get_token_info(all[i], info) == 0 && (*(CK_ULONG *) (info + TOKEN_INFO_FLAGS) & CKF_TOKEN_INITIALIZED))
				all[kept++] = all[i];
		}
		if (slots && *count < kept) rv = CKR_BUFFER_TOO_SMALL;
		else if (slots) memcpy(slots, all, kept * sizeof(CK_SLOT_ID));
		*count = kept;
	}
	free(all);
	return rv;
}

CK_RV C_GetFunctionList(void **out) {
	static void *lib;
	if (!lib) {
		void **real;
		lib = dlopen(SOFTHSM, RTLD_NOW);
		if (!lib || ((get_function_list_t) dlsym(lib, "C_GetFunctionList"))((void **) &real)) return 5; /* CKR_GENERAL_ERROR */
		memcpy(&list, real, sizeof(list));
		real_get_slot_list = (get_slot_list_t) list.fn[4];
		real_get_token_info = (get_token_info_t) list.fn[6];
		list.fn[3] = (void *) C_GetFunctionList;
		list.fn[4] = (void *) get_slot_list;
	}
	*out = &list;
	return 0;
}
