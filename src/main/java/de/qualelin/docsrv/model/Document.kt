package de.qualelin.docsrv.model

import com.fasterxml.jackson.annotation.JsonIgnore
import de.qualelin.lib.jackson
import de.qualelin.lib.model.PrivatePublicKeyPair

/** A stored document: its PDF is the file attachmentId, its doctag link is url. */
data class Document(
    var _id: String? = null,
    var name: String? = null,
    var attachmentId: String? = null,
    var url: String? = null,
    var fullText: String? = null,
    var tags: List<Tag>? = null,
    var workflow: Workflow? = null,
    var signatures: List<Signature>? = null,
    var created: Long? = null
) {
    /** Each action's role with the signature given for it, or null while unsigned. */
    @get:JsonIgnore
    val workflowStatus: List<Pair<String?, Signature?>>
        get() = workflow?.actions.orEmpty().map { action -> action.role to signatures?.lastOrNull { it.role == action.role } }

    /**
     * The unsigned actions in workflow order. A visitor without login, or a signed-in user on a document of
     * another instance, gets only the actions open to signers without login.
     */
    fun getAvailableWorkflowActions(isAuthenticated: Boolean, hostname: String): List<WorkflowAction>? {
        val ownInstance = url.isNullOrBlank() || !DocumentId.isValid(url!!) ||
            DocumentId.parse(url!!).hostname.equals(hostname, ignoreCase = true)
        val unsigned = workflowStatus.filter { it.second == null }.map { it.first }.toSet()
        return workflow?.actions?.filter { it.role in unsigned && ((isAuthenticated && ownInstance) || it.allowAnonymous == true) }
    }

    /** A signature of this document by the key pair's private key over role, inputs, signer and time. */
    fun makeSignature(pair: PrivatePublicKeyPair, role: String?, formResults: List<WorkflowInputResult>?, signedBy: String): Signature {
        val unsigned = Signature(_id, role, formResults, signedBy, pair._id, System.currentTimeMillis())
        return unsigned.copy(signature = pair.sign(unsigned.payload()))
    }
}

data class Signature(
    var documentId: String? = null,
    var role: String? = null,
    var inputs: List<WorkflowInputResult>? = null,
    var signedBy: String? = null,
    var keyId: String? = null,
    var timestamp: Long? = null,
    var signature: String? = null
) {
    fun payload(): String = jackson.writeValueAsString(copy(signature = null))

    /** True when the stored signature verifies with the public key of the given pair. */
    fun verify(pair: PrivatePublicKeyPair?): Boolean = pair != null && signature != null && pair.verify(payload(), signature!!)
}
